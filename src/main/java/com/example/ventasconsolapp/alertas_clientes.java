/*
 * Lists open customer alerts in a RecyclerView. onCreate reads the role and filters from the
 * intent and runs one SQL Server query over JDBC on the calling thread. For the "DIVISIONAL" role
 * it filters by division, otherwise by ceve name and group. Only alerts with ALERTA_RUTA = 1 and
 * no recorded response are kept, and those with a row in the views table are marked "VISTA". Each
 * row becomes an alertasClientes card. When there are none, sinDataActivity is shown instead. A
 * card's answer button opens clientes_webView with a portal URL built from the card's folio.
 */
package com.example.ventasconsolapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class alertas_clientes extends AppCompatActivity {

    String correo;
    List<alertasClientes> clientesList;
    RecyclerView recyclerView;
    Button btnMenu;
    ImageButton logOut;
    ResultSet alertas, vistos;
    PreparedStatement alertasQuery, vistoQuery;
    clientesAdapter adapter;
    SQLiteDatabase sqLiteDatabase;
    /**
     * Sent to sinDataActivity so it knows which section came back empty.
     */
    String identificador="Clientes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.clientes_alertas);//establece una vista basado en un archivo xml
        super.onCreate(savedInstanceState);

        setTitle("Microleaks: Clientes A B +");
        clientesList = new ArrayList<>();
        recyclerView = findViewById(R.id.cardList_clientes);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // rol, division, grupo and ceve are captured by the card click listener further down.
        correo = getIntent().getStringExtra("correo");
        String rol = getIntent().getStringExtra("rol");
        String division = getIntent().getStringExtra("division");
        String grupo = getIntent().getStringExtra("grupo");
        String ceve = getIntent().getStringExtra("ceve");

        // Any failure jumps to the catch below and skips the no-data redirect, leaving the list
        // empty. That covers a null connection from conexionBD and a null rol, where rol.equals
        // throws.
        try {
            alertasClientes clientes;
            // Counts fetched rows; zero triggers the sinDataActivity redirect.
            int row=0;
            // The match is exact and case-sensitive; any other value, such as "divisional", takes
            // the ceve/group branch.
            if(rol.equals("DIVISIONAL")){
                // The LEFT JOIN on responses with "response IS NULL" drops alerts that already
                // have an answer. The second LEFT JOIN turns a matching views row into "VISTA", or
                // '' when there is none. Rows are ordered by alert week, newest first.
                alertasQuery=conexionBD().prepareStatement("SELECT Alert.Folio_Alerta, Alert.DIVISION, Alert.CEVE_ID, Alert.NOMBRE_CEVE AS 'NombreAgencia' ,Alert.GRUPO AS 'Grupo', Alert.RUTA_ID AS 'Ruta', Alert.CLIENTE_ID AS 'ClienteID' ,Alert.NOMBRE_CLIENTE AS 'NombreCliente', Alert.VENTA, Alert.ANIOSEMANA_VENTA ,Alert.VENTA_PREVIA ,Alert.ALERTA_RUTA, Alert.ANIOSEMANA_ALERTA AS 'Semana',  CASE WHEN V.Correo IS NOT NULL THEN  'VISTA' ELSE '' END AS Correo FROM Venta_Clientes.dbo.CANMX_MKL_CTES_AB AS Alert LEFT JOIN (SELECT Folio_Alerta,'Ok' AS 'response' FROM MKL_RESPUESTAS.dbo.RESP_ClientesA) AS respuesta ON (respuesta.FOLIO_ALERTA = Alert.Folio_Alerta) LEFT JOIN [MKL_RESPUESTAS].[dbo].[RESP_ClientesA_Views] v ON Alert.FOLIO_ALERTA = v.Folio_Alerta WHERE Alert.ALERTA_RUTA = 1 AND respuesta.response IS NULL AND Alert.DIVISION = ? ORDER BY\u00A0Alert.ANIOSEMANA_ALERTA\u00A0DESC");
                alertasQuery.setString(1, division);
            }
            else{
                // Filters on NOMBRE_CEVE, the agency name, not CEVE_ID, so the "ceve" extra must
                // carry the name. Both parameters are bound by position.
                alertasQuery=conexionBD().prepareStatement("SELECT Alert.Folio_Alerta, Alert.DIVISION, Alert.CEVE_ID, Alert.NOMBRE_CEVE AS 'NombreAgencia' ,Alert.GRUPO AS 'Grupo', Alert.RUTA_ID AS 'Ruta', Alert.CLIENTE_ID AS 'ClienteID' ,Alert.NOMBRE_CLIENTE AS 'NombreCliente', Alert.VENTA, Alert.ANIOSEMANA_VENTA ,Alert.VENTA_PREVIA ,Alert.ALERTA_RUTA, Alert.ANIOSEMANA_ALERTA AS 'Semana',  CASE WHEN V.Correo IS NOT NULL THEN  'VISTA' ELSE '' END AS Correo FROM Venta_Clientes.dbo.CANMX_MKL_CTES_AB AS Alert LEFT JOIN (SELECT Folio_Alerta,'Ok' AS 'response' FROM MKL_RESPUESTAS.dbo.RESP_ClientesA) AS respuesta ON (respuesta.FOLIO_ALERTA = Alert.Folio_Alerta) LEFT JOIN [MKL_RESPUESTAS].[dbo].[RESP_ClientesA_Views] v ON Alert.FOLIO_ALERTA = v.Folio_Alerta WHERE Alert.ALERTA_RUTA = 1 AND respuesta.response IS NULL AND  Alert.NOMBRE_CEVE =? AND  Alert.GRUPO = ?  ORDER BY\u00A0Alert.ANIOSEMANA_ALERTA\u00A0DESC ");
                alertasQuery.setString(1, ceve);
                alertasQuery.setString(2, grupo);
            }

            alertas =alertasQuery.executeQuery();
            while (alertas.next()){
                String folio = alertas.getString("Folio_Alerta");
                String nombreCeve = alertas.getString("NombreAgencia");
                String grupoCve = alertas.getString("Grupo");
                String rutaId = alertas.getString("Ruta");
                String cliente = alertas.getString("NombreCliente");
                String semana = alertas.getString("Semana");
                String promVenta = alertas.getString("VENTA_PREVIA");
                String semanaVenta = alertas.getString("VENTA");
                // JDBC matches column labels without regard to case, so "ClienteId" finds the
                // 'ClienteID' alias.
                String clienteId = alertas.getString("ClienteId");
                String visto = alertas.getString("Correo");


                // Example: a row with NombreAgencia "Norte" and VENTA "1500" becomes "Ceve: Norte"
                // and "Venta última semana: $ 1500".
                clientes = new alertasClientes(folio,
                        "Ceve: " + nombreCeve,
                        "Grupo: " + grupoCve,
                        "Ruta: " + rutaId,
                        "Cliente Id: " + clienteId,
                        "Cliente: " + cliente,
                        "Semana: " + semana,
                        "Venta promedio ruta: $ " + promVenta,
                        "Venta última semana: $ " + semanaVenta,
                        visto);

                clientesList.add(clientes);
                row++;
            }
            // The values are already copied into clientesList as Strings, so the ResultSet isn't
            // needed after this.
            alertasQuery.getConnection().close();
            if (row==0)
            {
                // Finishing doesn't stop this method; the adapter and listeners below are still
                // set up before the activity closes.
                Intent i = new Intent(getBaseContext(), sinDataActivity.class);
                i.putExtra("identificador",identificador);
                startActivity(i);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter is built in every case, even after a failure or redirect, using whatever
        // rows were collected.
        adapter = new clientesAdapter(alertas_clientes.this, clientesList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new clientesAdapter.OnItemClickListener() {
            @Override
            public void btnContestarClick(int position) {

                String liga="http://" + getString(R.string.servidor_web) + "/DM/Portal_ClientesA_B/index.php?folio_alerta="+clientesList.get(position).getFolio()+"&correo="+Uri.encode(correo);
                Intent i = new Intent(alertas_clientes.this, clientes_webView.class);
                i.putExtra("correo", correo);
                i.putExtra("rol", rol);
                i.putExtra("division", division);
                // Unlike the intent's own extras, these come from the card and carry its label
                // prefix, e.g. "Grupo: 5" and "Ceve: Norte", not the bare values.
                i.putExtra("grupo",clientesList.get(position).getGrupo() );
                i.putExtra("ceve",clientesList.get(position).getCeve());
                i.putExtra("liga",liga);
                startActivity(i);
            }
        });
        btnMenu = findViewById(R.id.menu_clientes);
        logOut=findViewById(R.id.logout_clientes);

        // Opens the login screen without finishing this activity.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(getBaseContext(), appLogin.class);
                startActivity(i);
            }
        });
        logOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Dialogo(getBaseContext());
            }
        });


    }

    /**
     * Opens a new JDBC connection on each call; the caller is responsible for closing it. The
     * StrictMode policy is relaxed to permitAll first so the network connect can run on the
     * calling thread. The jTDS driver is loaded by reflection. On any exception a toast shows the
     * message and null is returned.
     */
    public Connection conexionBD(){
        Connection cn = null;
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();

            // The server host comes from the servidor_bd string resource; the database name and
            // login are fixed in the URL.
            String stringConnection  = "jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=YOUR_DB_USER;password=YOUR_DB_PASSWORD";
            cn = DriverManager.getConnection(stringConnection);

        } catch (Exception ex){
            Toast.makeText(getApplicationContext(),ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return cn;
    }


    /**
     * On yes it empties only the SESION_CLIENTES table in "MY_SESION" and returns to clientes_main
     * with correo. On no it just shows a toast.
     */
    public void Dialogo(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Deseas cerrar sesión?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // openOrCreateDatabase creates the "MY_SESION" file if it is missing. A
                        // null where clause on the next line deletes every row of the table.
                        sqLiteDatabase= openOrCreateDatabase("MY_SESION", Context.MODE_PRIVATE, null);
                        sqLiteDatabase.delete("SESION_CLIENTES", null, null);                Intent i = new Intent(alertas_clientes.this, clientes_main.class);
                        sqLiteDatabase.close();
                        i.putExtra("correo", correo);
                        startActivity(i);
                    }
                }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getBaseContext(), "¡Cancelado!", Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back opens the login screen instead of the previous activity, and this activity is not
        // finished.
        Intent i = new Intent(getBaseContext(), appLogin.class);
        startActivity(i);
    }
}
