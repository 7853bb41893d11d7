/*
 * Lets a user pick a role, division, CEVE and group for the Autovend alerts screen, registers
 * their push token and e-mail with a web endpoint, and opens the alerted-routes activity. onCreate
 * first reads the latest alert week from SQL Server and checks a local SQLite SESION table; a
 * stored row skips the form and forwards its saved values straight away. Otherwise the spinners
 * form a cascade: choosing a division loads its CEVEs, and choosing a CEVE loads its groups, with
 * the chosen division passed along through the shared divisionQuery field. On Continue,
 * obtenerItems copies the spinner texts into the fields, which are then validated, sent by
 * registerToken, saved to SESION and passed as extras.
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
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class autovend_main extends AppCompatActivity {

    // Seleccionadores: spinner
    Spinner selectDivision, selectUsuario, selectGrupo, selectCeves;

   // Progreso de datos
    ProgressBar loader;

    //Inicialización de variables
    String divisionQuery;
    /**
     * Shared between onCreate, the click listener and obtenerItems; the e-mail is read once here
     * and again when Continue is pressed, so later edits to the field are used.
     */
    String correo;
    /**
     * Stays null until the Firebase success callback runs; the Continue handler refuses to proceed
     * while it is still null.
     */
    String token;
    String rol;
    String ceve;
    /**
     * Holds the MAX(ANIOSEM) value from the alerts table; it stays null if that query fails, and
     * is forwarded unchanged to the next activity.
     */
    String semana;
    String division;
    String grupo;
    String correoLog;
    TextView textSemana;
    LinearLayout groupLayout, ceveLayout;

    // Base de datos local
    SQLiteDatabase sqLiteDatabase;

    /**
     * Reused by every spinner query below, so each one overwrites the previous result set.
     */
    ResultSet rs;
    ResultSet rsSemana;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        //Declaramos layout que nos muestre autovend
        setContentView(R.layout.autovend_main);
        //Cambiamos titulo de la app
        setTitle("Microleaks: Autovend");

        //Progreso de datos 
        loader = findViewById(R.id.progress_autovend);

        //Obtenemos el correo que viene en el intent
        correoLog = getIntent().getStringExtra("correo");
        EditText textCorreo = findViewById(R.id.textCorreo);
        textCorreo.setText(correoLog);
        //Obtenemos le texto de targeta de correo
        correo = textCorreo.getText().toString();
        //Obtenemos token de notificaciones push
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(autovend_main.this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                //obtencion de identificador unico de smartphone con respecto a datos de la APP
                token = instanceIdResult.getToken();
            }
        });

        //obtenemos semana maxima con alertas
        try {
            // If conexionBD returned null, this call throws a NullPointerException, which the
            // catch below only prints.
            PreparedStatement ps = conexionBD().prepareStatement("SELECT MAX(ANIOSEM) AS ANIOSEM  FROM [dbo].[ML_AV_INDICADORES_ALERTADOS]");
            rsSemana = ps.executeQuery();
            // Se toma el campo valor para obtener la ultima semana con alertas
            while (rsSemana.next()) {
                // MAX without GROUP BY yields a single row, so this loop assigns at most once.
                semana = rsSemana.getString("ANIOSEM");
            }
            ps.getConnection().close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Genermamos una base de datos local
        sqLiteDatabase = openOrCreateDatabase("MY_SESION", Context.MODE_PRIVATE, null);
        //Creamos la tabla sesion si no existe
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS SESION(" + "CORREO VARCHAR(255)," + "ROL VARCHAR(50)," + "DIVISION VARCHAR(255), " + "CEVE_ID VARCHAR(50), " + "GRUPO VARCHAR(50));");
        //Realizamos una query para verificar si existe una sesion de usuario
        Cursor verificaSesion = sqLiteDatabase.rawQuery("SELECT * FROM SESION", null);

        // An empty table means no saved session, so the form below is shown; the cursor is closed
        // on both branches.
        if (verificaSesion.getCount() == 0) {
            System.out.println("No existe una sesión, usuario nuevo");
            verificaSesion.close();
        }
        else
        {
            while (verificaSesion.moveToNext())
            {
                // Columns are read by position in the CREATE TABLE order (CORREO, ROL, DIVISION,
                // CEVE_ID, GRUPO); with several rows, the last row read wins.
                correo = verificaSesion.getString(0);
                rol = verificaSesion.getString(1);
                division = verificaSesion.getString(2);
                ceve = verificaSesion.getString(3);
                grupo = verificaSesion.getString(4);
            }

            //Si ya existe una sesión guardada, se pasa directo a las rutas alertadas
            Intent changeActivity2 = new Intent(autovend_main.this, autovend_rutasAlertadas.class);
            changeActivity2.putExtra("correo", correo);
            changeActivity2.putExtra("rolUsuario",rol);
            changeActivity2.putExtra("division", division);
            changeActivity2.putExtra("grupo",grupo);
            changeActivity2.putExtra("ceve",ceve);
            changeActivity2.putExtra("semana",semana);
            // finish() does not return from onCreate, so the spinner and listener setup below
            // still runs for this activity before it closes.
            startActivity(changeActivity2);
            // Finalizar activity
            finish();
            // Cerrar query SQLITE
            verificaSesion.close();
        }

        // Obtención de valores de sección: spinner
        selectDivision = findViewById(R.id.selectDivision);
        selectUsuario = findViewById(R.id.selectUsuario);
        selectGrupo = findViewById(R.id.selectGrupo);
        selectCeves = findViewById(R.id.selectCeves);
        // Obtención de valores de sección:Spinner - LinearLayout
        groupLayout = findViewById(R.id.groupLayout);
        ceveLayout = findViewById(R.id.ceveLayout);
        textSemana = findViewById(R.id.textSemana);

        //Spinner: Roles
        String roles[] = {"SUPERVISOR","DIVISIONAL"};

        //Arreglo de adaptador: TIPO USUARIO
        ArrayAdapter<String> adapter;
        // Position 0 is SUPERVISOR and position 1 is DIVISIONAL; the role listener relies on this
        // order to show or hide the group and CEVE sections.
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,roles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectUsuario.setAdapter(adapter);

        //obtenemos las divisiones para el spinner
        try {
            PreparedStatement ps = conexionBD().prepareStatement("SELECT DISTINCT DIVISION FROM ML_AV_INDICADORES_ALERTADOS WHERE DIVISION IS NOT NULL ORDER BY DIVISION ASC");
            // Built from semana as read above, so it shows "Semana: null" when the week query
            // failed.
            String mySemana = "Semana: "+ semana;
            textSemana.setText(mySemana);

            rs = ps.executeQuery();
            List<String> divisiones = new ArrayList<>();

            while (rs.next()) {
                divisiones.add(rs.getString("DIVISION"));
            }
            ps.getConnection().close();

            // Setting this adapter selects the first division, which fires the division listener
            // and starts the CEVE and group cascade.
            ArrayAdapter<String> adapterR1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,divisiones);
            selectDivision.setAdapter(adapterR1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Acciones: Button
        final Button buttonContinuar = findViewById(R.id.buttonContinuar);

        //On click: botton
        buttonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Obtención de valores de String dentro de views Spinner
                obtenerItems();
                // El correo se lee al continuar, con lo que el usuario haya escrito
                correo = textCorreo.getText().toString();

                // Verificar validez de dato
                if (Patterns.EMAIL_ADDRESS.matcher(correo).matches() == false)
                {
                    // Error
                    Toast.makeText(getApplicationContext(), "¡Favor de colocar correo válido!", Toast.LENGTH_SHORT).show();
                }
                else if (division == null || grupo == null && !rol.equals("DIVISIONAL"))
                {
                    // Seleccionadores aún vacíos
                    Toast.makeText(getApplicationContext(), "¡Favor de completar la selección!", Toast.LENGTH_SHORT).show();
                }
                else if (token == null)
                {
                    // El token de notificaciones aún no llega
                    Toast.makeText(getApplicationContext(), "¡Favor de intentar de nuevo!", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    //Progreso de datos
                    loader.setVisibility(View.VISIBLE);
                    //Token de notificaciones
                    try
                    {
                        // Runs the HTTP POST synchronously; if it throws IOException the SESION
                        // insert is skipped, yet the activity still opens below without a saved
                        // session.
                        registerToken(token,correo,rol,division,ceve,grupo);
                        // Base de datos local:INSERT sesionIniciada, solo con el token registrado
                        sqLiteDatabase.execSQL("INSERT INTO SESION(CORREO,ROL,DIVISION,CEVE_ID,GRUPO) " + "VALUES(?,?,?,?,?);",
                                new Object[]{String.valueOf(correo), String.valueOf(rol), String.valueOf(division), ceve, grupo});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Crear intent hacia rutas alertadas
                    Intent changeActivity = new Intent(autovend_main.this,autovend_rutasAlertadas.class);
                    //Envíar variables
                    changeActivity.putExtra("correo", correo);
                    // These extra keys match the ones used when forwarding a stored session, so
                    // the next activity gets the same keys on either path.
                    changeActivity.putExtra("rolUsuario",rol);
                    changeActivity.putExtra("division", division);
                    changeActivity.putExtra("grupo",grupo);
                    changeActivity.putExtra("ceve",ceve);
                    changeActivity.putExtra("semana",semana);
                    // Cabiar pagina
                    startActivity(changeActivity);
                }
            }
        });

        //Spiner: TIPO USUARIO: acciones
        selectUsuario.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Index 0 (SUPERVISOR) needs a CEVE and a group, so both sections are shown;
                // DIVISIONAL hides them.
                if (i == 0){
                    // getChildAt(0) is the view showing the current selection; its text is made
                    // white.
                    TextView myText = (TextView) parent.getChildAt(0);
                    myText.setTextColor(Color.parseColor("#ffffff"));
                    groupLayout.setVisibility(View.VISIBLE);
                    ceveLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    TextView myText = (TextView) parent.getChildAt(0);
                    myText.setTextColor(Color.parseColor("#ffffff"));
                    groupLayout.setVisibility(View.GONE);
                    ceveLayout.setVisibility(View.GONE);

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //DIVISION: obtener CEVEs de la división seleccionada
        selectDivision.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Kept in a field because the CEVE listener needs the current division for its
                // group query.
                divisionQuery = (String) selectDivision.getItemAtPosition(i);
                TextView myText = (TextView) parent.getChildAt(0);
                myText.setTextColor(Color.parseColor("#ffffff"));

                try
                {
                    // The division is bound as a parameter; the resulting CEVE list replaces the
                    // CEVE spinner's adapter, so an empty list leaves that spinner with no
                    // selection.
                    PreparedStatement cevesQuery = conexionBD().prepareStatement("SELECT DISTINCT CEVE FROM  ML_AV_INDICADORES_ALERTADOS WHERE DIVISION =?");
                    cevesQuery.setString(1, divisionQuery);
                    rs = cevesQuery.executeQuery();
                    List<String> ceves = new ArrayList<>();

                    while (rs.next()) {
                        ceves.add(rs.getString("CEVE"));
                    }
                    cevesQuery.getConnection().close();

                    ArrayAdapter<String> adapterR1 = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1,ceves);
                    selectCeves.setAdapter(adapterR1);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //On select GRUPO: ACTION -------------------------------
        selectGrupo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                TextView myText = (TextView) parent.getChildAt(0);
                myText.setTextColor(Color.parseColor("#ffffff"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //CEVES: ACTION --------------------------------
        selectCeves.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int i, long l)
            {
                //Alamcenamos el value oficial del select
                String selectedSpinner = (String) selectCeves.getItemAtPosition(i);
                TextView myText = (TextView) parent.getChildAt(0);
                myText.setTextColor(Color.parseColor("#ffffff"));

                try
                {
                    // Filters by both divisionQuery, set by the division listener, and the CEVE
                    // just picked, so groups always match the current pair.
                    PreparedStatement gruposQuery = conexionBD().prepareStatement("SELECT DISTINCT GRUPO FROM ML_AV_INDICADORES_ALERTADOS WHERE DIVISION = ? AND CEVE=?");
                    gruposQuery.setString(1, divisionQuery);
                    gruposQuery.setString(2, selectedSpinner);
                    rs = gruposQuery.executeQuery();
                    TextView myText3 = (TextView) parent.getChildAt(0);
                    myText3.setTextColor(Color.parseColor("#ffffff"));
                    List<String> selectListSection = new ArrayList<>();
                    while (rs.next())
                    {
                        selectListSection.add(rs.getString("GRUPO"));

                    }
                    gruposQuery.getConnection().close();
                    // Array de datos: grupos del CEVE seleccionado
                    ArrayAdapter<String> mySelectnew = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1,selectListSection);
                    selectGrupo.setAdapter(mySelectnew);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });//END

    }//----------------------------------------------------------------------
    // END ONCREATE() ------------------------------------------------------

    //conexión a base de datos de sql server
    public Connection conexionBD()
    {
        Connection con = null;
        try
        {
            // permitAll lets the blocking jTDS network calls run on whatever thread calls this,
            // which in this activity is the UI thread.
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            // Loads the jTDS driver class so that DriverManager can resolve the jdbc:jtds URL
            // below.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            // The server host comes from the servidor_bd string resource; the database name and
            // login are fixed in the URL.
            con= DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=VENTASDB;user=DB_USER;password=DB_PASSWORD");
        }
        catch (Exception e)
        {
            // On any failure a toast shows the exception message and null is returned; callers
            // catch the resulting exception when they use it.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return con;

    }//----------------------END-------------------------


    // Obtener String de múltiples seleccionadores [ <Spinner> ]
    public void obtenerItems()
    {
        //Obtenemos texto desde views spinner
        TextView getUserType = (TextView) selectUsuario.getSelectedView();
        // getSelectedView returns null when a spinner has no items, which is why division, group
        // and CEVE are null-checked below.
        TextView getUserDivision = (TextView) selectDivision.getSelectedView();
        TextView getUserSection = (TextView) selectGrupo.getSelectedView();
        TextView getUserCeve = (TextView) selectCeves.getSelectedView();

        // The role spinner always has two items, so its selected view is assumed present.
        rol = getUserType.getText().toString();
        division = getUserDivision == null ? null : getUserDivision.getText().toString();

        //Condiciones para datos exclusicvos de rol supervisor
        if(!rol.equals("DIVISIONAL")){ //La condictional no es diviosonal
            grupo = getUserSection == null ? null : getUserSection.getText().toString();
            ceve = getUserCeve == null ? null : getUserCeve.getText().toString();
        }
    }

    //Notificaciones push
    private void registerToken(String token,String email, String userType, String division, String ceve, String grupo) throws IOException {

        // A null CEVE, as a DIVISIONAL user normally has, sends "0" for both CEVE and group; for
        // example division X, CEVE null and group null post Ceve=0 and Grupo=0.
        if (ceve == null)
        {
            ceve = "0";
            grupo = "0";
        }

        OkHttpClient client = new OkHttpClient();

        // Field names here are the form keys the web endpoint receives, one per parameter.
        RequestBody formBody = new FormBody.Builder()
                .add("Token", token)
                .add("Correo", email)
                .add("Rol", userType)
                .add("Division", division)
                .add("Ceve", ceve)
                .add("Grupo", grupo)
                .build();
        // The endpoint host comes from the servidor_web string resource and is called over plain
        // HTTP.
        Request request = new Request.Builder()
                .url("http://" + getString(R.string.servidor_web) + "/BI/autovendNotificaciones/index.php")
                .post(formBody)
                .build();

        Call call = client.newCall(request);
        // execute() blocks until the response arrives; the body is closed without checking the
        // status, so only transport errors surface as IOException.
        call.execute().close();
    }

    //on back action
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so this activity is not finished and stays under
        // the login screen in the back stack.
        Intent intent = new Intent(getBaseContext(), appLogin.class);
        startActivity(intent);
    }
}
