/*
 * Collects the user's scope for high-risk route alerts and opens the alerts screen, or goes
 * straight there when a session is already stored. onCreate first checks the SESION_RAR table in
 * the local MY_SESION database, then fills the role spinner and loads divisions from SQL Server.
 * Choosing a division loads its ceves and distributions, and choosing a ceve loads its groups,
 * each through a fresh connection from conexionBD. On Continuar, ObtenerValores reads the chosen
 * texts and the mail and selection are checked. A session row is then inserted and abrirAlertas
 * passes the scope on.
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

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class rutas_main extends AppCompatActivity {
    Button continuar;
    Spinner selectRol,selectDivision,selectCeve,selectGrupo,selectDistribucion;
    LinearLayout ceveLyt,grupoLyt,distribucionLyt;
    /**
     * Scope fields shared by the spinner listeners, ObtenerValores, the session insert and
     * abrirAlertas. Any field never set stays null and is passed on as null.
     */
    String correo,rol,division,ceve,grupo,distribucion;
    EditText correoTxt;
    ResultSet rsDivision,rsCeve,rsGrupo,rsDistribucion;
    ProgressBar loader;
    /**
     * Local session store, kept open for the whole activity so the Continuar handler can insert
     * into it.
     */
    SQLiteDatabase sqLiteDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        setContentView(R.layout.rutas_main);
        super.onCreate(savedInstanceState);
        this.setTitle("Microleaks: Rutas Alto Riesgo");
        //progresbar
        loader=findViewById(R.id.progress_rutas);
        //correo
        correoTxt=findViewById(R.id.correoRutas);
        correoTxt.setText(getIntent().getStringExtra("correo"));
        correo=correoTxt.getText().toString();
        //asignar componentes
        selectRol=findViewById(R.id.rolRutas);
        selectDivision=findViewById(R.id.divisionRutas);
        selectCeve=findViewById(R.id.ceveRutas);
        selectGrupo=findViewById(R.id.grupoRutas);
        selectDistribucion=findViewById(R.id.distribucionRutas);
        ceveLyt=findViewById(R.id.ceveLyt_rutas);
        grupoLyt=findViewById(R.id.grupoLyt_rutas);
        distribucionLyt=findViewById(R.id.distribucionLyt_rutas);
        continuar=findViewById(R.id.btnContinuar_rutas);

        sqLiteDatabase=this.openOrCreateDatabase("MY_SESION", Context.MODE_PRIVATE,null);
        // Columns are declared in the order the cursor below reads them by index, 0 for CORREO
        // through 5 for DISTRIBUCION.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS SESION_RAR(CORREO VARCHAR(255),ROL VARCHAR(50),DIVISION VARCHAR(255), NOMBRE_CEVE VARCHAR(255), GRUPO VARCHAR(10), DISTRIBUCION VARCHAR(255));");
        Cursor c=sqLiteDatabase.rawQuery("SELECT * FROM SESION_RAR",null);
        // An empty table means there is no saved scope, so the form is shown for a new selection.
        if(c.getCount()==0){
            System.out.println("No existe una sesi\u00f3n, usuario nuevo");
            c.close();
        }else{
            // Each row overwrites the fields, so when several rows are saved the last one read
            // decides the scope.
            while (c.moveToNext()) {
                //Obtener datos de sesion
                correo = c.getString(0);
                rol=c.getString(1);
                division=c.getString(2);
                ceve=c.getString(3);
                grupo=c.getString(4);
                distribucion=c.getString(5);
            }
            abrirAlertas();
            // finish only marks the activity to close. The rest of onCreate still runs and sets up
            // the spinners.
            finish();
            c.close();
        }

        //cargar datos del spinner rol
        String[] valores =new String[]{"DIVISIONAL","SUPERVISOR"};
        // Position 0 is DIVISIONAL and 1 is SUPERVISOR. The listener below relies on that order:
        // index 0 shows distribution, any other index shows ceve and group.
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,valores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectRol.setAdapter(adapter);
        selectRol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                //el divisional elige distribucion, el supervisor ceve y grupo
                ceveLyt.setVisibility(i==0 ? View.GONE : View.VISIBLE);
                grupoLyt.setVisibility(i==0 ? View.GONE : View.VISIBLE);
                distribucionLyt.setVisibility(i==0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //cargar datos del spinner division
        try{
            // Divisions come from the distribution catalogue, as distinct names in alphabetical
            // order.
            PreparedStatement ps = conexionBD().prepareStatement("SELECT DISTINCT NOMBREDIVISION AS DIVISION  FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] ORDER BY NOMBREDIVISION");
            rsDivision = ps.executeQuery();
            ArrayList<String> lista = new ArrayList<>();
            while (rsDivision.next()) {
                lista.add(rsDivision.getString("DIVISION"));
            }
            ps.getConnection().close();
            selectDivision.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lista));
        }catch (Exception e){
            // A failed load leaves the division spinner without an adapter. texto then returns
            // null for it, and Continuar asks the user to complete the selection.
            e.printStackTrace();
        }

        selectDivision.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //obtener la division seleccionada
                division= (String) selectDivision.getItemAtPosition(i);
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                try{
                    //ceves de la division
                    PreparedStatement ps = conexionBD().prepareStatement("SELECT DISTINCT(NOMBREAGENCIA) AS NOMBRE_CEVE FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] " +
                            " WHERE NOMBREDIVISION =? ORDER BY NOMBRE_CEVE");
                    // Ceves and distributions are reloaded through two separate connections inside
                    // one try. If the ceve query fails, the distributions are not reloaded either.
                    ps.setString(1, division);
                    rsCeve = ps.executeQuery();
                    ArrayList<String> DatoCeve = new ArrayList<>();
                    while (rsCeve.next()) {
                        DatoCeve.add(rsCeve.getString("NOMBRE_CEVE"));
                    }
                    ps.getConnection().close();
                    selectCeve.setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, DatoCeve));
                    //distribuciones de la division
                    PreparedStatement pd = conexionBD().prepareStatement("SELECT DISTINCT DISTRIBUCION FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] " +
                            " WHERE NOMBREDIVISION =? ORDER BY DISTRIBUCION");
                    pd.setString(1, division);
                    rsDistribucion = pd.executeQuery();
                    ArrayList<String> DatoDistr = new ArrayList<>();
                    while (rsDistribucion.next()) {
                        DatoDistr.add(rsDistribucion.getString("DISTRIBUCION"));
                    }
                    pd.getConnection().close();
                    selectDistribucion.setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, DatoDistr));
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
                // Groups are filtered by ceve name alone, not by division.
                ceve= (String) selectCeve.getItemAtPosition(i);
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
                try{
                    //grupos del ceve seleccionado
                    PreparedStatement p = conexionBD().prepareStatement("SELECT DISTINCT(GRUPO_RUTA) AS GRUPO " +
                            "FROM [MKL_RESPUESTAS].[dbo].[CATALOGO_DISTRIBUCIONES_APP] WHERE NOMBREAGENCIA =? ORDER BY GRUPO");
                    p.setString(1, ceve);
                    rsGrupo = p.executeQuery();
                    ArrayList<String> grupoCeve = new ArrayList<>();
                    while (rsGrupo.next()) {
                        grupoCeve.add(rsGrupo.getString("GRUPO"));
                    }
                    p.getConnection().close();
                    selectGrupo.setAdapter(new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, grupoCeve));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //listener de los spinners grupo y distribucion
        AdapterView.OnItemSelectedListener colorBlanco = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        // Group and distribution need no further loading, so one shared listener only recolours
        // their shown text.
        selectGrupo.setOnItemSelectedListener(colorBlanco);
        selectDistribucion.setOnItemSelectedListener(colorBlanco);

        //EVENTO CLICK DE BOTON CONTINUAR
        continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ObtenerValores runs first so the checks below see the current spinner texts, not
                // values left by the listeners or a restored session.
                ObtenerValores();
                // The mail is read again because the user may have edited the value copied in from
                // the intent.
                correo=correoTxt.getText().toString();
                //validar correo
                if(!Patterns.EMAIL_ADDRESS.matcher(correo).matches()){
                    Toast.makeText(getApplicationContext(), "\u00A1Favor de colocar correo v\u00E1lido!", Toast.LENGTH_SHORT).show();
                }else if(division==null || (rol.equals("DIVISIONAL") ? distribucion : grupo)==null){
                    Toast.makeText(getApplicationContext(), "\u00A1Favor de completar la selecci\u00F3n!", Toast.LENGTH_SHORT).show();
                }else {
                    // Each press that passes the checks adds one more session row. On the next
                    // launch, onCreate takes the last row it reads.
                    loader.setVisibility(View.VISIBLE);
                    //insertar sesion a sqlite
                    sqLiteDatabase.execSQL("INSERT INTO SESION_RAR(CORREO,ROL,DIVISION,NOMBRE_CEVE,GRUPO,DISTRIBUCION) VALUES(?,?,?,?,?,?);",
                            new Object[]{correo, rol, division, ceve, grupo, distribucion});
                    abrirAlertas();
                }
            }
        });
    }

    /**
     * The role is taken from the visible text of the role spinner, so it must match the DIVISIONAL
     * literal tested here and in the click handler. The divisional branch leaves ceve and grupo as
     * they were, and the other branch leaves distribucion untouched.
     */
    public void ObtenerValores(){
        rol=((TextView)selectRol.getSelectedView()).getText().toString();
        division=texto(selectDivision);
        if(rol.equals("DIVISIONAL")){
            distribucion=texto(selectDistribucion);
        }else{
            grupo=texto(selectGrupo);
            ceve=texto(selectCeve);
        }
    }

    //texto del elemento elegido; null si el spinner sigue vacio
    private static String texto(Spinner spinner){
        // The null result lets the click handler report an incomplete selection instead of failing
        // on a missing view.
        TextView elegido=(TextView)spinner.getSelectedView();
        return elegido==null ? null : elegido.getText().toString();
    }

    //enviar a apartado para consultar las alertas
    private void abrirAlertas(){
        // Used both for a restored session and after a new selection. Every scope field is passed,
        // nulls included.
        Intent intent = new Intent(rutas_main.this, alertas_rutas.class);
        intent.putExtra("correo",correo);
        intent.putExtra("rol",rol);
        intent.putExtra("division",division);
        intent.putExtra("grupo",grupo);
        intent.putExtra("ceve",ceve);
        // cadenaDistr below wraps the name in quotes and doubles any apostrophe, so MAYOREO D'ORO
        // becomes 'MAYOREO D''ORO'. A null distribution stays null.
        intent.putExtra("distribucion",distribucion);
        //distribucion como literal de SQL, la forma que lee alertas_rutas
        intent.putExtra("cadenaDistr",distribucion == null ? null : "'" + distribucion.replace("'", "''") + "'");
        startActivity(intent);
    }

    /**
     * Same helper as in autovend_rutasAlertadas: a new jTDS connection on each call, or null after
     * a toast. Each caller closes its connection through getConnection().close().
     */
    public Connection conexionBD(){
        Connection con = null;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=DB_USER;password=DB_PASSWORD");
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(),ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return con;
    }

    //cuando presiones hacia atras en android te llevara a app login
    @Override
    public void onBackPressed() {
        // super is not called, so this screen is not finished and stays under the login screen.
        Intent i = new Intent(getBaseContext(), appLogin.class);
        startActivity(i);
    }
}
