/*
 * Runs a registration screen for clients. On start it looks for a saved session in a local SQLite
 * table, and if one exists it forwards those values straight to alertas_clientes. Otherwise the
 * user picks a role, and the division, ceve and grupo spinners fill in cascade from a SQL Server
 * catalog, each choice querying the next level through conexionBD. The continue button gathers the
 * choices with ObtenerValores and checks the email, the selection and the asynchronously delivered
 * device token. It then posts everything through registerToken, stores the session row and opens
 * alertas_clientes. The shared fields carry state between these listeners.
 */
package com.example.ventasconsolapp;

import android.content.Context;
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

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class clientes_main extends AppCompatActivity{
    Button continuar;
    Spinner selectRol,selectDivision,selectCeve,selectGrupo;
    LinearLayout divisionLyt,ceveLyt,grupoLyt;
    /**
     * Shared state written by the spinner listeners, ObtenerValores and the token callback, and
     * read when the continue button posts and saves the session.
     */
    String correo,rol,division,ceve,grupo,token;
    EditText correoTxt;
    ResultSet rsDivision,rsCeve,rsGrupo;
    ProgressBar loader;
    String correoLog;
    SQLiteDatabase sqLiteDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        setContentView(R.layout.clientes_main);
        super.onCreate(savedInstanceState);
        this.setTitle("Microleaks: Clientes A B +");
        //progresbar
        loader=findViewById(R.id.progress_clientes);
        //correo
        Intent i=getIntent();
        correoLog=i.getStringExtra("correo");
        correoTxt=findViewById(R.id.correoClientes);
        correoTxt.setText(correoLog);
        // correo starts as the "correo" extra, but the click handler reads the text field again,
        // so whatever the user typed is what gets registered.
        correo=correoTxt.getText().toString();
        //tokendevice
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // token stays null until this callback fires; the continue handler refuses to
                // proceed while it is still null.
                token=instanceIdResult.getToken();
            }
        });
        //asignar componentes
        selectRol=findViewById(R.id.rolClientes);
        selectDivision=findViewById(R.id.divisionClientes);
        selectCeve=findViewById(R.id.ceveClientes);
        selectGrupo=findViewById(R.id.grupoClientes);
        divisionLyt=findViewById(R.id.divisionLyt);
        ceveLyt=findViewById(R.id.ceveLyt);
        grupoLyt=findViewById(R.id.grupoLyt);
        continuar=findViewById(R.id.btnContinuar_clientes);

        sqLiteDatabase=this.openOrCreateDatabase("MY_SESION", Context.MODE_PRIVATE,null);
        // Holds the registered session; a DIVISIONAL row stores null NOMBRE_CEVE and GRUPO because
        // ObtenerValores clears them.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS SESION_CLIENTES(CORREO VARCHAR(255),ROL VARCHAR(50),DIVISION VARCHAR(255), NOMBRE_CEVE VARCHAR(255), GRUPO VARCHAR(10));");
        Cursor c=sqLiteDatabase.rawQuery("SELECT * FROM SESION_CLIENTES",null);
        // An empty table means no earlier registration, so the form stays on screen.
        if(c.getCount()==0){
            System.out.println("No existe una sesi\u00f3n, usuario nuevo");
            c.close();
        }else{
            // If several rows exist, the loop leaves the fields holding the values of the last row
            // read.
            while (c.moveToNext()) {
                //Obtener datos de sesion
                correo = c.getString(0);
                rol=c.getString(1);
                division=c.getString(2);
                ceve=c.getString(3);
                grupo=c.getString(4);
            }
            // A stored session skips the form; finish() drops this screen from the back stack once
            // the alert screen is started.
            Intent intent = new Intent(clientes_main.this, alertas_clientes.class);
            intent.putExtra("correo",correo);
            intent.putExtra("rol",rol);
            intent.putExtra("division",division);
            intent.putExtra("grupo",grupo);
            intent.putExtra("ceve",ceve);
            startActivity(intent);
            finish();
            c.close();
        }

        //cargar datos del spinner rol
        String[] valores =new String[]{"DIVISIONAL","SUPERVISOR"};
        // Position 0 must stay DIVISIONAL: the listener below and ObtenerValores both depend on
        // that value.
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,valores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectRol.setAdapter(adapter);
        selectRol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 (DIVISIONAL) hides the ceve and grupo rows, and SUPERVISOR shows them;
                // child 0 is the view showing the current choice, recolored white.
                if(i==0){
                    ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                    ceveLyt.setVisibility(View.GONE);
                    grupoLyt.setVisibility(View.GONE);
                }else{
                    ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                    ceveLyt.setVisibility(View.VISIBLE);
                    grupoLyt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //cargar datos del spinner division
        try{
            // conexionBD returns null on failure, so prepareStatement throws, the catch prints it,
            // and the division spinner stays empty.
            Connection con = conexionBD();
            PreparedStatement ps = con.prepareStatement("SELECT DISTINCT NOMBREDIVISION AS DIVISION  FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] ORDER BY NOMBREDIVISION");
            rsDivision = ps.executeQuery();
            ArrayList<String> lista = new ArrayList<>();
            while (rsDivision.next()) {
                lista.add(rsDivision.getString("DIVISION"));
            }
            con.close();
            ArrayAdapter<String> adapterDivision = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lista);
            selectDivision.setAdapter(adapterDivision);
        }catch (Exception e){
            e.printStackTrace();
        }

        // A new adapter normally reports its first item as selected, so choosing a division also
        // refills the grupo spinner through the ceve listener.
        selectDivision.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //obtener la division seleccionada
                division= (String) selectDivision.getItemAtPosition(i);
                //actualizar color de letra en el spinner:division
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                //cargar datos del spinner ceve
                try{
                    //se llena el spinner respecto a la division seleccionada
                    Connection con = conexionBD();
                    PreparedStatement ps = con.prepareStatement("SELECT DISTINCT(NOMBREAGENCIA) AS NOMBRE_CEVE FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] " +
                            " WHERE NOMBREDIVISION =? ORDER BY NOMBRE_CEVE");
                    // The ceve list is bound to the division chosen just above.
                    ps.setString(1, division);
                    rsCeve = ps.executeQuery();
                    ArrayList<String> DatoCeve = new ArrayList<>();
                    while (rsCeve.next()) {
                        DatoCeve.add(rsCeve.getString("NOMBRE_CEVE"));
                    }
                    con.close();
                    ArrayAdapter<String> adapterCeve = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, DatoCeve);
                    selectCeve.setAdapter(adapterCeve);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //listener del spinner ceve
        selectCeve.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //obtener el ceve
                ceve= (String) selectCeve.getItemAtPosition(i);
                //actualizar color de letra en el spinner:ceve
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                //acceder a bd para cargar grupo respecto al ceve
                try{
                    //se llena el spinner de grupos respecto al ceve seleccionado
                    Connection con = conexionBD();
                    PreparedStatement p = con.prepareStatement("SELECT DISTINCT(GRUPO_RUTA) AS GRUPO " +
                            "FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] WHERE NOMBREAGENCIA =? ORDER BY GRUPO");
                    // Groups are filtered by agency name alone, not by division as well.
                    p.setString(1, ceve);
                    rsGrupo = p.executeQuery();
                    ArrayList<String> grupoCeve = new ArrayList<>();
                    while (rsGrupo.next()) {
                        grupoCeve.add(rsGrupo.getString("GRUPO"));
                    }
                    con.close();
                    ArrayAdapter<String> adapterGrupo = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, grupoCeve);
                    selectGrupo.setAdapter(adapterGrupo);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //listener del spinner grupo
        selectGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //actualizar color de letra en el spinner:grupo
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //EVENTO CLICK DE BOTON CONTINUAR
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //obtener valores de spinners
                ObtenerValores();
                //correo tal como lo dejo el usuario
                correo=correoTxt.getText().toString();
                //validar correo
                if(!Patterns.EMAIL_ADDRESS.matcher(correo).matches()){
                    Toast.makeText(getApplicationContext(), "\u00A1Favor de colocar correo v\u00E1lido!", Toast.LENGTH_SHORT).show();
                }else if(division==null || grupo==null && !rol.equals("DIVISIONAL")){
                    //spinners aun vacios
                    Toast.makeText(getApplicationContext(), "\u00A1Favor de completar la selecci\u00F3n!", Toast.LENGTH_SHORT).show();
                }else if(token==null){
                    //el token del dispositivo aun no llega
                    Toast.makeText(getApplicationContext(), "\u00A1Favor de intentar de nuevo!", Toast.LENGTH_SHORT).show();
                }else {
                    // The loader is shown here and is not hidden anywhere in this class.
                    loader.setVisibility(View.VISIBLE);
                    // If registerToken throws IOException the INSERT is skipped and no session is
                    // saved, yet the code below still opens alertas_clientes.
                    try {
                        //enviar datos del usuario a registrar en el servicio web notificaciones (PHP)
                        registerToken(token, correo, rol, division, ceve, grupo);
                        //insertar sesion a sqlite, solo si el registro se logro
                        sqLiteDatabase.execSQL("INSERT INTO SESION_CLIENTES(CORREO,ROL,DIVISION,NOMBRE_CEVE,GRUPO) VALUES(?,?,?,?,?);",
                                new Object[]{correo, rol, division, ceve, grupo});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //enviar a apartado para consultar las alertas
                    Intent intent = new Intent(clientes_main.this, alertas_clientes.class);
                    intent.putExtra("correo",correo);
                    intent.putExtra("rol",rol);
                    intent.putExtra("division",division);
                    intent.putExtra("grupo",grupo);
                    intent.putExtra("ceve",ceve);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Reads the text shown in each spinner's selected view rather than adapter items;
     * getSelectedView gives null for a spinner with no items, which becomes a null field. The role
     * spinner always has items, so rolSelected is read directly.
     */
    public void ObtenerValores(){
        TextView rolSelected = (TextView)selectRol.getSelectedView();
        TextView divisionSelected = (TextView)selectDivision.getSelectedView();
        TextView grupoSelected = (TextView)selectGrupo.getSelectedView();
        TextView ceveSelected = (TextView)selectCeve.getSelectedView();
        rol=rolSelected.getText().toString();
        division=divisionSelected==null ? null : divisionSelected.getText().toString();
        // For DIVISIONAL, ceve and grupo are forced to null, so registerToken sends "0" for both
        // and the session row stores nulls.
        if(rol.equals("DIVISIONAL")){
            //el divisional no lleva ceve ni grupo
            ceve=null;
            grupo=null;
        }else{
            grupo=grupoSelected==null ? null : grupoSelected.getText().toString();
            ceve=ceveSelected==null ? null : ceveSelected.getText().toString();
        }

    }

    //registrar TOKEN DEVICE AL SERVIDOR NOTIFICACIONES PHP
    private void registerToken(String token,String correo, String rol, String division, String ceve, String grupo) throws IOException {
        // A null ceve (the DIVISIONAL case) sends "0" for both ceve and grupo, even if grupo had a
        // value.
        if(ceve==null){
            ceve="0";
            grupo="0";
        }
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("Token", token)
                .add("Correo", correo)
                .add("Rol", rol)
                .add("Division", division)
                .add("Ceve", ceve)
                .add("Grupo", grupo)
                .build();
        Request request = new Request.Builder()
                .url("http://" + getString(R.string.servidor_web) + "/BI/clientesNotificaciones/index.php")
                .post(body)
                .build();
        // execute() blocks the calling thread until a response arrives; the body is closed unread,
        // so only an IOException tells the caller it failed.
        client.newCall(request).execute().close();
    }

    /**
     * Each call opens a new jTDS connection, and the caller must close it.
     */
    public Connection conexionBD(){
        Connection con = null;
        try {
            // permitAll lifts the thread policy so these network calls from UI listeners are not
            // rejected; the policy stays set on the main thread, which also lets registerToken's
            // blocking call run later.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=Mineria_Datos;password=YOUR_DB_PASSWORD");
        } catch (Exception ex) {
            // On any failure the exception message is toasted and null is returned.
            Toast.makeText(getApplicationContext(),ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return con;
    }

    //cuando presiones hacia atras en android te llevara a app login
    @Override
    public void onBackPressed() {
        // Back opens appLogin instead of finishing, so this activity stays in the back stack.
        Intent i = new Intent(getBaseContext(), appLogin.class);
        startActivity(i);
    }
}
