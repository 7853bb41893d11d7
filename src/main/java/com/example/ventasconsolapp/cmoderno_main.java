/*
 * Lets the user pick a role, division, agency and route group, registers that choice for
 * notifications, and keeps it as a local session. On start it reads a local SQLite table. If a
 * session row exists, it forwards straight to alertas_moderno with the stored values. Otherwise
 * the spinners cascade: divisions load from a remote SQL Server catalog, choosing a division loads
 * its agencies, and choosing an agency loads its groups, each through its own connection from
 * conexionBD. The continue button reads the selections with ObtenerValores, validates them, posts
 * them to a web endpoint, inserts the session row and opens the alerts screen.
 */
package com.example.ventasconsolapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class cmoderno_main extends AppCompatActivity {

    Spinner selectRol,selectDivision,selectCeve,selectGrupo;
    LinearLayout divisionLyt,ceveLyt,grupoLyt;
    Button continuar;
    ProgressBar loader;
    /**
     * Result sets of the last catalog queries, kept in fields and reassigned on each reload.
     */
    ResultSet rsDivision,rsCeve,rsGrupo;
    /**
     * Shared between the spinner listeners, ObtenerValores, the click handler and the outgoing
     * intents; token is filled asynchronously by the Firebase callback.
     */
    String rol,division,ceve,grupo,correo,correoLog,token;
    SQLiteDatabase sqLiteDatabase;
    EditText correoTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        setContentView(R.layout.cmoderno_main);
        super.onCreate(savedInstanceState);
        this.setTitle("Microleaks: Canal Moderno");
        loader = findViewById(R.id.progress_moderno);
        // The email passed in by the caller prefills the field, but correo is read again from the
        // field when continue is pressed.
        correoLog=getIntent().getStringExtra("correo");
        correoTxt =findViewById(R.id.correoModerno);
        correoTxt.setText(correoLog);
        correo=correoTxt.getText().toString();

        // The token arrives later. Until onSuccess runs, token stays null and the continue button
        // shows the retry toast instead of registering.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(cmoderno_main.this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                token = instanceIdResult.getToken();
            }
        });

        selectRol =findViewById(R.id.rolModerno);
        selectDivision=findViewById(R.id.divisionModerno);
        selectCeve =findViewById(R.id.ceveModerno);
        selectGrupo =findViewById(R.id.grupoModerno);
        divisionLyt =findViewById(R.id.divisionLyt_Moderno);
        ceveLyt =findViewById(R.id.ceveLyt_moderno);
        grupoLyt =findViewById(R.id.grupoLyt_moderno);
        continuar=findViewById(R.id.btnContinuar_moderno);
        sqLiteDatabase=openOrCreateDatabase("MY_SESION",MODE_PRIVATE,null);
        // The six columns are created in the order that the cursor below reads back by index 0 to
        // 5.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS SESION_MODERNO(CORREO VARCHAR(255),ROL VARCHAR(50),DIVISION VARCHAR(255), NOMBRE_CEVE VARCHAR(255), GRUPO VARCHAR(10), TOKEN VARCHAR(255));");
        Cursor  consultaSQL=  sqLiteDatabase.rawQuery("SELECT * FROM SESION_MODERNO",null);

        // No stored row means a new user, so the form stays on screen.
        if(consultaSQL.getCount()==0) {
            System.out.println("No existe una sesión, usuario nuevo");
            consultaSQL.close();
        }
        else{
            // If several rows exist, the loop leaves the values of the last row read, and those
            // are sent to the alerts screen.
            while(consultaSQL.moveToNext()){
                 correo=consultaSQL.getString(0);
                 rol = consultaSQL.getString(1);
                 division =consultaSQL.getString(2);
                 ceve=consultaSQL.getString(3);
                 grupo=consultaSQL.getString(4);
                 token=consultaSQL.getString(5);

            }
            Intent intent=new Intent(cmoderno_main.this,alertas_moderno.class);
            intent.putExtra("correo",correo);
            intent.putExtra("rol",rol);
            intent.putExtra("division",division);
            intent.putExtra("grupo",grupo);
            intent.putExtra("ceve",ceve);
            intent.putExtra("token",token);
            startActivity(intent);
            finish();
            consultaSQL.close();
        }

        // Position 0 is DIVISIONAL; the position check in the role listener depends on this order.
        final String[] roles=new String[]{"DIVISIONAL","SUPERVISOR"};

        ArrayAdapter<String> rolAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,roles);
        rolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectRol.setAdapter(rolAdapter);
        selectRol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // DIVISIONAL hides the agency and group pickers, because ObtenerValores discards
                // those values for that role. Any other role shows them.
                if(position==0){
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
                    ceveLyt.setVisibility(LinearLayout.GONE);
                    grupoLyt.setVisibility(LinearLayout.GONE);
                }
                else{
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
                    ceveLyt.setVisibility(LinearLayout.VISIBLE);
                    grupoLyt.setVisibility(LinearLayout.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        try{
            // conexionBD() is evaluated before prepareStatement, so its StrictMode change is in
            // place before the network call. If it returns null, the call throws, the catch logs
            // it, and the division spinner stays empty.
            PreparedStatement queryDivision=conexionBD().prepareStatement("SELECT DISTINCT NOMBREDIVISION AS DIVISION  FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] WHERE ID_CANAL IN(4,2) ORDER BY NOMBREDIVISION");
            rsDivision=queryDivision.executeQuery();
            List<String> listaDivision =new ArrayList<>();
            while(rsDivision.next()){
                listaDivision.add(rsDivision.getString("DIVISION"));
            }
            // Each query opens its own connection, so closing it here releases it once the rows
            // are copied into the list.
            queryDivision.getConnection().close();
            ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,listaDivision);
            selectDivision.setAdapter(adapter);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        selectDivision.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the chosen division so that it parameterizes the agency query and is
                // available to ObtenerValores.
                division= (String) selectDivision.getItemAtPosition(position);
                ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
                try{
                    // The division is bound as a parameter rather than concatenated into the SQL;
                    // the same channel filter (4, 2) as the division list keeps the lists
                    // consistent.
                    PreparedStatement queryCEVE = conexionBD().prepareStatement("SELECT DISTINCT(NOMBREAGENCIA) AS NOMBRE_CEVE FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP]  WHERE NOMBREDIVISION = ? " + "AND ID_CANAL IN(4,2)  ORDER BY NOMBRE_CEVE");
                    queryCEVE.setString(1, division);
                    rsCeve = queryCEVE.executeQuery();

                    List<String> listaCeve = new ArrayList<>();

                    while (rsCeve.next()) {
                        listaCeve.add(rsCeve.getString("NOMBRE_CEVE"));
                    }
                    queryCEVE.getConnection().close();
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, listaCeve);
                    selectCeve.setAdapter(adapter);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            public void onNothingSelected(AdapterView<?> parent){

            }
        });

        selectCeve.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same pattern one level down: the chosen agency name drives the group query,
                    // and its results replace the group spinner's adapter.
                    ceve = (String) selectCeve.getItemAtPosition(position);
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
                    try{
                        PreparedStatement queryGrupo=conexionBD().prepareStatement("SELECT DISTINCT(GRUPO_RUTA) AS GRUPO FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] WHERE NOMBREAGENCIA = ? "+ "AND ID_CANAL IN(4,2) ORDER BY GRUPO");
                        queryGrupo.setString(1, ceve);
                        System.out.println(queryGrupo);
                        rsGrupo=queryGrupo.executeQuery();

                        List<String> listaGrupo=new ArrayList<>();

                        while (rsGrupo.next()){
                            listaGrupo.add(rsGrupo.getString("GRUPO"));
                        }
                        queryGrupo.getConnection().close();
                        ArrayAdapter<String> adapter=new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1,listaGrupo);
                        selectGrupo.setAdapter(adapter);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        selectGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must run first so that rol, division, ceve and grupo match the text the
                // spinners show, not values left by earlier listener calls.
                ObtenerValores();
                correo=correoTxt.getText().toString();

                if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
                    Toast.makeText(getApplicationContext(), "¡Favor de colocar correo válido!", Toast.LENGTH_SHORT).show();
                } else if (division == null || grupo == null && !rol.equals("DIVISIONAL")) {
                    Toast.makeText(getApplicationContext(), "¡Favor de completar la selección!", Toast.LENGTH_SHORT).show();
                } else if (token == null) {
                    Toast.makeText(getApplicationContext(), "¡Favor de intentar de nuevo!", Toast.LENGTH_SHORT).show();
                } else {
                    loader.setVisibility(View.VISIBLE);
                    try {
                        // Registration runs before the insert. If registerToken throws
                        // IOException, the insert is skipped and only the stack trace is printed,
                        // but the alerts screen still opens.
                        registerToken(token, correo, rol, division, ceve, grupo);
                        // Values are bound as arguments; ceve and grupo are null for DIVISIONAL
                        // and are stored as NULL.
                        sqLiteDatabase.execSQL("INSERT INTO SESION_MODERNO(CORREO,ROL,DIVISION,NOMBRE_CEVE,GRUPO,TOKEN) VALUES(?,?,?,?,?,?);",
                                new Object[]{String.valueOf(correo), String.valueOf(rol), String.valueOf(division), ceve, grupo, String.valueOf(token)});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(cmoderno_main.this, alertas_moderno.class);
                    intent.putExtra("correo", correo);
                    intent.putExtra("rol", rol);
                    intent.putExtra("division", division);
                    intent.putExtra("grupo", grupo);
                    intent.putExtra("ceve", ceve);
                    intent.putExtra("token", token);
                    startActivity(intent);
                }
                }

        });
    }
    /**
     * Reads the text each spinner shows. getSelectedView is null when a spinner has no items,
     * which leaves division, ceve or grupo null, and the click handler reports that as an
     * incomplete selection.
     */
    public void ObtenerValores(){
        TextView rolText = (TextView)selectRol.getSelectedView();
        TextView divisionText=(TextView)selectDivision.getSelectedView();
        TextView grupoText=(TextView)selectGrupo.getSelectedView();
        TextView ceveText =(TextView)selectCeve.getSelectedView();

        rol= rolText.getText().toString();
        division=divisionText==null ? null : divisionText.getText().toString();

        // For DIVISIONAL both are cleared, so registerToken sends "0" for them and the session row
        // stores NULL.
        if(!rol.equals("DIVISIONAL")){
            grupo=grupoText==null ? null : grupoText.getText().toString();
            ceve=ceveText==null ? null : ceveText.getText().toString();
        }
        else{
            ceve=null;
            grupo=null;
        }
    }
    /**
     * Sends the registration as a form-encoded POST and waits for the reply. A null agency (the
     * DIVISIONAL case) replaces both agency and group with "0", so the form always carries six
     * fields.
     */
    private void registerToken(String token, String correo,String rol, String division, String nombreCeve, String grupo) throws IOException {
        if(nombreCeve==null){
            nombreCeve="0";
            grupo="0";
        }
        OkHttpClient client=new OkHttpClient();
            FormBody body=new FormBody.Builder()
                    .add("Token",token)
                    .add("Correo",correo)
                    .add("Rol",rol)
                    .add("Division",division)
                    .add("Ceve",nombreCeve)
                    .add("Grupo",grupo)
                    .build();
        Request request=new Request.Builder()
                .url("http://" + getString(R.string.servidor_web) + "/BI/modernoNotificaciones/index.php")
                .post(body)
                .build();
        // execute blocks the calling thread until the server answers; the response is closed at
        // once and its body is never read.
        client.newCall(request).execute().close();
    }

    /**
     * Loads the jTDS driver by class name and opens a SQL Server connection to the host in the
     * servidor_bd string resource. On any exception it shows the message as a toast and returns
     * null, which the callers' try blocks then hit.
     */
    public Connection conexionBD(){
        Connection conexion;
        try{
            // Permits network access on the calling thread; every caller here runs on the UI
            // thread.
            StrictMode.ThreadPolicy politica= new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(politica);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conexion= DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=DB_USER;password=DB_PASSWORD");
        }
        catch (Exception e){
            conexion=null;
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return conexion;
    }

    @Override
    public void onBackPressed() {
        // Opens the login screen instead of the default back behaviour; this activity is not
        // finished here.
        Intent atrasIntent=new Intent(getBaseContext(), appLogin.class);
        startActivity(atrasIntent);
    }
}
