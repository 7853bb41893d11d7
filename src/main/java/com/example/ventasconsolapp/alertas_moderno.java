/*
 * Loads the modern-channel alerts that have no answer yet from a SQL Server database into a card
 * list, and wires up the card, menu and logout actions. onCreate reads the role and scope from the
 * launching intent and picks one of two queries: by agency and group, or by division for the
 * DIVISIONAL role. It turns each row into an alertasModerno entry whose detail text comes from a
 * five-digit flag string. modernoList is shared by the adapter and the answer-button callback,
 * which looks cards up by position. conexionBD supplies the JDBC connection, and Dialogo clears
 * the stored session on the device and on the web server before leaving.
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
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class alertas_moderno extends AppCompatActivity {
    /**
     * Filled once in onCreate before the adapter is built, so list indexes match adapter positions
     * used by the click callback.
     */
    List<alertasModerno> modernoList;
    RecyclerView recyclerView;
    /**
     * identificador is passed to sinDataActivity so it knows which channel produced no rows.
     */
    String correo, identificador = "Moderno";
    PreparedStatement alertasQuery;
    ResultSet alertas;
    modernoAdapter adapter;
    Button btnMenu;
    ImageButton logOut;
    SQLiteDatabase sqLiteDatabase;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.moderno_alertas);
        super.onCreate(savedInstanceState);
        setTitle("Microleaks: Canal Moderno");
        modernoList = new ArrayList<>();
        recyclerView =  findViewById(R.id.cardList_moderno);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        correo = getIntent().getStringExtra("correo");
        String rol = getIntent().getStringExtra("rol");
        String division = getIntent().getStringExtra("division");
        String ceve = getIntent().getStringExtra("ceve");
        String grupo = getIntent().getStringExtra("grupo");
        String token = getIntent().getStringExtra("token");

        try{
            // Every role other than DIVISIONAL is scoped to one agency and group; the ceve extra
            // is matched against B.NOMBREAGENCIA, not against an id.
            if(!rol.equals("DIVISIONAL")){
                // Rows whose LLAVE already appears in RESP_CANALMODERNO are excluded, VISTO is 1
                // when the folio is in the viewed-alerts table, and results come newest FECHA
                // first.
                alertasQuery = conexionBD().prepareStatement
                        ("SELECT LLAVE,ROUND(TOTAL_VENTA_PERDIDA,2) AS TOTAL_VENTA_PERDIDA,  ROUND(DEVOLUCIÓN,2) AS DEVOLUCIÓN,  " +
                                "ROUND(BONIFICACIÓN, 2) AS BONIFICACIÓN, ROUND(RECHAZOS, 2) AS RECHAZOS,  ROUND(FOLIOS_CANCELADOS, 2) AS FOLIOS_CANCELADOS, " +
                                "CONVERT( varchar(1), ALERTA_DEV )+''+ CONVERT( varchar(1), ALERTA_BONIF )+''+ CONVERT( varchar(1), ALERTA_RECHAZOS )+''+ CONVERT( varchar(1), ALERTA_SATURACION )+''+ CONVERT( varchar(1), ALERTA_FOLIOS )+ '' AS Transaccion " +
                                ",B.NOMBREAGENCIA, A.GRUPO, A.COD_RUTA, A.ANIOSEMANA, VENTA,  CASE WHEN LLAVE IN(SELECT FOLIO_ALERTA FROM MKL_RESPUESTAS.DBO.CANALMODERNO_ALERTAS_VISTAS)  " +
                                "THEN 1 ELSE 0 END AS  VISTO, A.FECHA, A.NOMBRE_TIENDA FROM DATAMINER_2019.DBO.ML_RAR_CANAL_MODERNO A, MKL_RESPUESTAS.DBO.CATALOGO_DISTRIBUCIONES_APP B " +
                                "WHERE ALERTAS_FINALES > 0 AND A.AGENCIA_ID=B.CEVE_ID  AND LLAVE NOT IN(SELECT FOLIO_ALERTA FROM MKL_RESPUESTAS.DBO.RESP_CANALMODERNO) AND " +
                                "B.NOMBREAGENCIA = ? AND GRUPO = ? GROUP BY\n LLAVE,TOTAL_VENTA_PERDIDA, DEVOLUCIÓN,  BONIFICACIÓN, RECHAZOS,  FOLIOS_CANCELADOS,\n B.NOMBREAGENCIA, " +
                                "A.GRUPO, A.COD_RUTA, A.ANIOSEMANA, ALERTA_DEV, ALERTA_BONIF, ALERTA_RECHAZOS,\n ALERTA_SATURACION,ALERTA_FOLIOS, VENTA, A.FECHA, A.NOMBRE_TIENDA ORDER BY FECHA DESC");
                alertasQuery.setString(1, ceve);
                alertasQuery.setString(2, grupo);
            }
            else{
                // The divisional variant filters by A.DIVISION and keeps only weeks at most one
                // below the newest ANIOSEMANA in the table, so the latest week is left out.
                alertasQuery = conexionBD().prepareStatement
                        ("SELECT LLAVE,ROUND(TOTAL_VENTA_PERDIDA,2) AS TOTAL_VENTA_PERDIDA,  ROUND(DEVOLUCIÓN,2) AS DEVOLUCIÓN, ROUND(BONIFICACIÓN, 2) AS BONIFICACIÓN,  " +
                                "ROUND(RECHAZOS,2) AS RECHAZOS,  ROUND(FOLIOS_CANCELADOS, 2) AS FOLIOS_CANCELADOS, CONVERT( varchar(1), ALERTA_DEV )+''+ CONVERT( varchar(1), ALERTA_BONIF )" +
                                "+''+ CONVERT( varchar(1), ALERTA_RECHAZOS )+''+ CONVERT( varchar(1), ALERTA_SATURACION )+''+ CONVERT( varchar(1), ALERTA_FOLIOS )+ '' AS TRANSACCION ,B.NOMBREAGENCIA, A.GRUPO, A.COD_RUTA," +
                                " A.ANIOSEMANA, VENTA, CASE WHEN LLAVE IN(SELECT FOLIO_ALERTA FROM MKL_RESPUESTAS.DBO.CANALMODERNO_ALERTAS_VISTAS)  THEN 1 ELSE 0 END AS  VISTO, A.FECHA, A.NOMBRE_TIENDA " +
                                "FROM DATAMINER_2019.DBO.ML_RAR_CANAL_MODERNO A, MKL_RESPUESTAS.DBO.CATALOGO_DISTRIBUCIONES_APP B WHERE ALERTAS_FINALES > 0 AND A.AGENCIA_ID=B.CEVE_ID  " +
                                "AND LLAVE NOT IN(SELECT FOLIO_ALERTA FROM MKL_RESPUESTAS.DBO.RESP_CANALMODERNO)  AND  A.ANIOSEMANA <= (SELECT MAX(ANIOSEMANA)-1 FROM " +
                                "DATAMINER_2019.DBO.ML_RAR_CANAL_MODERNO) AND A.DIVISION = ? GROUP BY LLAVE,TOTAL_VENTA_PERDIDA, DEVOLUCIÓN,  BONIFICACIÓN, RECHAZOS,  " +
                                "FOLIOS_CANCELADOS, B.NOMBREAGENCIA, A.GRUPO, A.COD_RUTA, A.ANIOSEMANA, ALERTA_DEV, ALERTA_BONIF, ALERTA_RECHAZOS, ALERTA_SATURACION,ALERTA_FOLIOS, VENTA, A.FECHA," +
                                " A.NOMBRE_TIENDA ORDER BY FECHA DESC");
                alertasQuery.setString(1, division);
            }
            alertas = alertasQuery.executeQuery();
            String llave, agencia, grupoAlerta, semana, visto, fecha, devolucion, bonificacion, saturacion, rechazos, folios, nombre;
            String detalle, valor, mostrarVisto = "";

            Integer venta = 0, tam = 0;
            while (alertas.next()) {
                llave = alertas.getString("LLAVE");
                agencia = alertas.getString("NOMBREAGENCIA");
                grupoAlerta = alertas.getString("GRUPO");
                // The first query aliases this column as Transaccion; JDBC column-label lookup
                // ignores case, so both queries match this name.
                detalle = alertas.getString("TRANSACCION");
                semana = alertas.getString("ANIOSEMANA");
                venta = alertas.getInt("VENTA");
                visto = alertas.getString("VISTO");
                fecha = alertas.getString("FECHA");
                nombre = alertas.getString("NOMBRE_TIENDA");
                // i is the position of the current flag digit and selects which alert type the
                // digit stands for.
                int i = 0;
                valor = "";
                // Each digit of TRANSACCION flags one alert type, in column order
                for (char c : detalle.toCharArray()) {
                    // Only a digit equal to 1 adds a line; 0 or any other character is skipped,
                    // though i still advances.
                    if (Character.getNumericValue(c) == 1) {
                        if (i == 0) {
                            devolucion = alertas.getString("DEVOLUCIÓN");
                            NumberFormat formatter = NumberFormat.getInstance();
                            float devolucionEntero = Float.parseFloat(devolucion);
                            // The column holds a fraction of sales, e.g. venta 10000 and
                            // DEVOLUCIÓN 0.05 give "Devolución: $500" and "Devolución: 5%".
                            valor += "Devolución: $" + formatter.format(venta * devolucionEntero) + "\n" + "Devolución: " +
                                    NumberFormat.getInstance().format(Float.parseFloat(devolucion) * 100) + "%" + "\n";
                        }
                        if (i == 1) {
                            bonificacion = alertas.getString("BONIFICACIÓN");
                            valor += "Bonificación: $" +
                                    NumberFormat.getInstance().format(venta * Float.parseFloat(bonificacion)) + "\n" + "Bonificación: " +
                                    NumberFormat.getInstance().format(Float.parseFloat(bonificacion) * 100) + "%" + "\n";
                        }

                        // Rechazos gets only the amount line (venta times the fraction), with no
                        // percentage line.
                        if (i == 2) {
                            rechazos = alertas.getString("RECHAZOS");
                            valor += "Rechazos: $" +
                                    NumberFormat.getInstance().format(venta * Float.parseFloat(rechazos)) + "\n";
                        }

                        if (i == 3) {
                            // Saturación shows TOTAL_VENTA_PERDIDA as an amount directly, without
                            // multiplying by venta.
                            saturacion = alertas.getString("TOTAL_VENTA_PERDIDA");
                            // Concatenating the Spanned from Html.fromHtml into a String keeps
                            // only its text, so valor receives the formatted number without the
                            // font tags.
                            valor += "Saturación (Venta Perdida): $" + Html.fromHtml("<font color='red'>" + NumberFormat.getInstance().format(Float.parseFloat(saturacion))
                                    + "</font>") + "\n";
                        }

                        if (i == 4) {
                            // Canceled folios are shown as a plain formatted number, with no
                            // currency sign and no scaling by venta.
                            folios = alertas.getString("FOLIOS_CANCELADOS");
                            valor += "Folio Cancelados: " +
                                    NumberFormat.getInstance().format(Float.parseFloat(folios)) + "\n";
                        }
                    }
                    i++;
                }
                // mostrarVisto is reset on every row so a viewed flag does not carry over to the
                // next card.
                if (visto.equals("1")) {
                    mostrarVisto = "VISTA";
                } else {
                    mostrarVisto = "";
                }
                // Labels are prefixed here, so the stored card fields already contain their
                // display captions.
                modernoList.add(new alertasModerno(llave, "Ceve: " + agencia, "Grupo: " + grupoAlerta,
                        "Tienda: " + nombre, "Venta Semanal: $" + NumberFormat.getInstance().format(venta) + "\n",
                        valor, "Semana: " + semana, mostrarVisto,
                                "Día: " + fecha));
                tam++;
            }
            // The connection is closed only after the loop, since the result set must stay open
            // while rows are read.
            alertasQuery.getConnection().close();
            // With no rows the user goes to the no-data screen, and finish removes this empty list
            // from the back stack.
            if(tam == 0){
                Intent intent = new Intent(getBaseContext(), sinDataActivity.class);
                intent.putExtra("identificador", identificador);
                startActivity(intent);
                finish();
            }
        }
        catch (Exception e){
            // Any failure lands here, including a null connection from conexionBD; no redirect
            // happens then, and the list shows only rows added before the failure.
            e.printStackTrace();
        }
        adapter = new modernoAdapter(this, modernoList);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new modernoAdapter.OnItemClickListener() {
            @Override
            public void btnContestarClick(int position) {
                // The folio of the tapped card goes into the portal link, and correo is
                // URL-encoded so characters such as @ or + survive in the query string.
                String liga = "http://" + getString(R.string.servidor_web) + "/DM/portalcanalmoderno/index.php?folio="
                        + modernoList.get(position).getFolio() + "&correo=" + Uri.encode(correo);
                Intent intent = new Intent(alertas_moderno.this, moderno_webView.class);
                intent.putExtra("correo", correo);
                intent.putExtra("rol", rol);
                intent.putExtra("division", division);
                intent.putExtra("grupo", modernoList.get(position).getGrupo());
                intent.putExtra("ceve", modernoList.get(position).getCeve());
                intent.putExtra("liga", liga);
                startActivity(intent);
            }
        });
        btnMenu = findViewById(R.id.menu_moderno);
        logOut = findViewById(R.id.logout_moderno);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), appLogin.class);
                startActivity(i);
            }
        });
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // token is the session token from the launching intent, captured for the logout
                // request.
                Dialogo(getBaseContext(), token);
            }
        });
    }
    public Connection conexionBD() {
        Connection con=null;
        try {
            // permitAll lets the JDBC network call run on the main thread without StrictMode
            // rejecting it.
            StrictMode.ThreadPolicy  policy= new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loading the jTDS class registers its driver with DriverManager so the jdbc:jtds URL
            // below resolves.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            // Each call opens a new connection; the caller owns it and must close it.
            con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=Mineria_Datos;password=<DB_PASSWORD>");
        } catch (Exception e) {
            // On failure the error message is shown as a toast and null is returned.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return con;
    }
    public void Dialogo (Context context, final String token){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Deseas cerrar sesión?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sqLiteDatabase = openOrCreateDatabase("MY_SESION", MODE_PRIVATE, null);
                        // A null where-clause deletes every row, clearing all stored sessions for
                        // this channel.
                        sqLiteDatabase.delete("SESION_MODERNO", null, null);
                        sqLiteDatabase.close();
                        final OkHttpClient okHttpClient = new OkHttpClient();
                        // The token is sent both as a form field and in the URL query string of
                        // the POST.
                        FormBody formBody = new FormBody.Builder()
                                .add("token", token)
                                .build();
                        Request request = new Request.Builder()
                                .url("http://" + getString(R.string.servidor_web) + "/DM/portalCanalModerno/eliminaSesion.php?token=" + token)
                                .post(formBody)
                                .build();
                        try {
                            // execute blocks until the server answers; closing the response
                            // releases its body and connection.
                            okHttpClient.newCall(request).execute().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // This runs even when the request failed, so the local logout always
                        // completes and returns to the channel's main screen.
                        Intent intent = new Intent(alertas_moderno.this, cmoderno_main.class);
                            intent.putExtra("correo", correo);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing NO only shows a toast; the dialog closes and the session is
                        // kept.
                        Toast.makeText(getBaseContext(), "\u00A1Cancelado!", Toast.LENGTH_SHORT).show();
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show(); //Mostrar Mensaje
    }
    @Override
    public void onBackPressed(){
        // super is not called, so Back does not finish this activity; the login screen is opened
        // on top of it.
        Intent intent = new Intent(getBaseContext(), appLogin.class);
        startActivity(intent);
    }
}
