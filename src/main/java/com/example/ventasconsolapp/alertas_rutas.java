/*
 * Shows the high-risk route alerts that have no recorded response yet. It loads them from SQL
 * Server over JDBC while the screen is being created. The launching intent's extras pick the
 * filter: any role other than "DIVISIONAL" sees alerts for its ceve and grupo, while "DIVISIONAL"
 * sees its division limited to the distribution values that valoresLista parses from cadenaDistr.
 * Each result row becomes an alertasRutas item, whose reasons text is built from the Transaccion
 * flag string, and the list is handed to rutasAdapter. Tapping an item's answer button opens
 * rutas_webView with a portal link for that folio. An empty result sends the user to
 * sinDataActivity instead.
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class alertas_rutas extends AppCompatActivity {

    RecyclerView recyclerView;
    rutasAdapter adapter;
    List<alertasRutas> rutasList;
    Button btnMenu;
    ResultSet alertas;
    SQLiteDatabase sqLiteDatabase;
    ImageButton logOut;
    String correo;
    /**
     * Sent as the "identificador" extra to sinDataActivity when the query returns no rows.
     */
    String identificador="Rutas";
    PreparedStatement alertasQuery;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        setContentView(R.layout.rutas_alertas);
        super.onCreate(savedInstanceState);

        setTitle("Microleaks: Rutas Alto Riesgo");
        rutasList = new ArrayList<>();

        recyclerView = findViewById(R.id.cardList_rutas);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Kept in a field because the item click handler and the logout dialog both reuse it after
        // onCreate returns.
        correo = getIntent().getStringExtra("correo");
        final String rol = getIntent().getStringExtra("rol");
        final String division = getIntent().getStringExtra("division");
        String ceve = getIntent().getStringExtra("ceve");
        String grupo = getIntent().getStringExtra("grupo");
        final String distribucion = getIntent().getStringExtra("distribucion");
        final String cadenaDistr = getIntent().getStringExtra("cadenaDistr");
        System.out.println("Distribuciòn: " + cadenaDistr);
        try {
            // The comparison is exact and case-sensitive, so any other rol value takes the
            // ceve/grupo branch.
            if(!rol.equals("DIVISIONAL")){
                // Only alerts pointing to the response portal and with no row in the responses
                // table are kept. The views join sets correo to 'VISTA' when a view row has a
                // mail. Transaccion joins six one-character flags in the fixed order dev, bonif,
                // existencia, fresco, credito, folios, which the loop below relies on.
                alertasQuery = conexionBD().prepareStatement("SELECT Alert.Folio_Alerta, CAST(Alert.fecha AS nvarchar(10)) AS fecha, Alert.Dia, Alert.Agencia_ID, Alert.NombreAgencia, Alert.Grupo, Alert.TipoRuta_id AS Linea, Alert.Distribucion, Alert.Cod_Ruta as Ruta," +
                        "Alert.Venta, Alert.Devolucion, Alert.Bonificacion, Alert.Existencia_de_producto," +
                        "Alert.Compra_de_producto_fresco, Alert.Credito_Pesito,Alert.Folios_cancelados, " +
                        "CONVERT( varchar(1),Alert.dev )+ '' + " +
                        "CONVERT( varchar(1),Alert.bonif )+ '' + " +
                        "CONVERT( varchar(1), Alert.existencia )+ '' + " +
                        "CONVERT( varchar(1),Alert.fresco )+ '' + " +
                        "CONVERT( varchar(1),Alert.credito )+ '' + " +
                        "CONVERT( varchar(1),Alert.folios ) AS Transaccion," +
                        "URL_PORTAL_RESPUESTAS, respuesta.response, CASE WHEN V.Correo IS NOT NULL THEN 'VISTA' ELSE '' END as correo " +
                        "FROM  BIMBOMXMKTMIX.dbo.CANMX_MKL_SGDRUTAS_DIA AS Alert " +
                        "LEFT JOIN (" +
                        "         SELECT" +
                        "             Folio_Alerta, 'Ok' as response" +
                        "         FROM " +
                        "             MKL_RESPUESTAS.dbo.RESP_SeguridadRutasDia) AS respuesta " +
                        "ON (respuesta.Folio_Alerta = Alert.Folio_Alerta) " +
                        "LEFT JOIN [MKL_RESPUESTAS].[dbo].[RESP_SeguridadRutasDia_Views] v ON Alert.FOLIO_ALERTA = v.Folio_Alerta " +
                        " WHERE URL_PORTAL_RESPUESTAS = 'Ir a portal de respuestas'" +
                        "AND respuesta.response IS NULL AND NombreAgencia = ? AND Grupo = ?" +
                        " ORDER BY FECHA " +
                        "DESC");
                // Parameter 1 is NombreAgencia and parameter 2 is Grupo, matching the order of the
                // two placeholders.
                alertasQuery.setString(1, ceve);
                alertasQuery.setString(2, grupo);
            }else{
                List<String> distribuciones = valoresLista(cadenaDistr);
                // Builds one "?" per distribution, comma-separated; for example, two values give
                // "?,?".
                StringBuilder marcas = new StringBuilder();
                for (int j = 0; j < distribuciones.size(); j++) {
                    if (j > 0) {
                        marcas.append(",");
                    }
                    marcas.append("?");
                }
                // With no values the clause becomes "IN (NULL)", which keeps the SQL valid and
                // matches no rows.
                if (distribuciones.isEmpty()) {
                    marcas.append("NULL");
                }
                alertasQuery = conexionBD().prepareStatement("SELECT Alert.Folio_Alerta, CAST(Alert.fecha AS nvarchar(10)) AS fecha," +
                        "Alert.Dia, Alert.Agencia_ID, Alert.Division," +
                        "Alert.NombreAgencia, Alert.Grupo, Alert.TipoRuta_id AS Linea, Alert.Distribucion, Alert.Cod_Ruta as Ruta, Alert.Venta, Alert.Devolucion, " +
                        "Alert.Bonificacion, Alert.Existencia_de_producto, Alert.Compra_de_producto_fresco, " +
                        "Alert.Credito_Pesito, Alert.Folios_cancelados, CONVERT( varchar(1), Alert.dev )+ '' + " +
                        "CONVERT( varchar(1), Alert.bonif )+ '' + CONVERT( varchar(1), Alert.existencia )+ '' + " +
                        "CONVERT( varchar(1), Alert.fresco )+ '' + CONVERT( varchar(1), Alert.credito )+ '' + " +
                        "CONVERT( varchar(1), Alert.folios ) AS Transaccion, URL_PORTAL_RESPUESTAS, respuesta.response, CASE WHEN V.Correo IS NOT NULL THEN 'VISTA' ELSE '' END as correo " +
                        "FROM BIMBOMXMKTMIX.dbo.CANMX_MKL_SGDRUTAS_DIA AS Alert LEFT JOIN ( SELECT Folio_Alerta," +
                        "'Ok' as response FROM MKL_RESPUESTAS.dbo.RESP_SeguridadRutasDia) AS respuesta " +
                        "ON (respuesta.Folio_Alerta = Alert.Folio_Alerta) LEFT JOIN [MKL_RESPUESTAS].[dbo].[RESP_SeguridadRutasDia_Views] v ON Alert.FOLIO_ALERTA = v.Folio_Alerta " +
                        "WHERE URL_PORTAL_RESPUESTAS = 'Ir a portal de respuestas' AND " +
                        "respuesta.response IS NULL AND Alert.Division = ? " +
                        "AND Alert.Distribucion IN (" + marcas + ") ORDER BY FECHA DESC");
                // Division takes parameter 1, so distribution j binds at j + 2; with three
                // distributions that means parameters 2, 3 and 4.
                alertasQuery.setString(1, division);
                for (int j = 0; j < distribuciones.size(); j++) {
                    alertasQuery.setString(j + 2, distribuciones.get(j));
                }
            }
            // If conexionBD returned null, prepareStatement has already thrown before this point,
            // and the catch below leaves the list empty.
            alertas = alertasQuery.executeQuery();
            // Counts the rows read; zero triggers the redirect to sinDataActivity.
            int verification = 0;
            while(alertas.next()) {

                String folio = alertas.getString("Folio_Alerta");
                String ceveValue = alertas.getString("NombreAgencia");
                String grupoValue = alertas.getString("Grupo");
                String rutaValue = alertas.getString("Ruta");
                String distr = alertas.getString("Distribucion");
                String transaccion = alertas.getString("Transaccion");
                String fecha = alertas.getString("fecha");
                String vista = alertas.getString("correo");
                // conteo is the position inside Transaccion and picks which amount column to show.
                // For "100001" the result is a Devolución line and a Folios Cancelados line. Every
                // position from 5 on falls into the final else. A null or non-numeric amount
                // throws here, which ends the whole load in the catch.
                int conteo = 0 ;
                // Each digit of Transaccion flags one alert reason, in column order
                char[] caracteres = transaccion.toCharArray();
                String motivos = "";
                for (Character caracter : caracteres) {
                    if (Character.getNumericValue(caracter)==1){
                        if(conteo ==0){
                            String devolucion = alertas.getString("Devolucion");
                            motivos = motivos + "Devolución: $" + NumberFormat.getInstance().format(Float.parseFloat(devolucion)) + "\n";
                        }else if(conteo==1){
                            String bonif = alertas.getString("Bonificacion");
                            motivos = motivos + "Bonificación: $" + NumberFormat.getInstance().format(Float.parseFloat(bonif)) + "\n";
                        }else if(conteo==2){
                            String existencia = alertas.getString("Existencia_de_producto");
                            motivos = motivos + "Existencia Producto: $" + NumberFormat.getInstance().format(Float.parseFloat(existencia)) + "\n";
                        }else if(conteo==3){
                            String fresco = alertas.getString("Compra_de_producto_fresco");
                            motivos = motivos + "Compra Fresco: $" + NumberFormat.getInstance().format(Float.parseFloat(fresco))+ "\n";
                        }else if(conteo==4){
                            String credito = alertas.getString("Credito_Pesito");
                            motivos = motivos + "Crédito Pesito: $" + NumberFormat.getInstance().format(Float.parseFloat(credito))+ "\n";
                        }else{
                            String folios = alertas.getString("Folios_cancelados");
                            // Strips every ".0" from the count; for example, "3.0" becomes "3".
                            motivos = motivos + "Folios Cancelados: " + folios.replace(".0", "") + "\n";
                        }
                    }
                    conteo = conteo + 1;
                }
                // The labels are prefixed here, so the adapter receives display-ready strings;
                // only the folio stays raw because it goes into the portal link.
                rutasList.add(new alertasRutas(folio, "Ceve: " + ceveValue, "Grupo: " + grupoValue, "Ruta: " + rutaValue, "Distribución: " + distr, motivos, "Fecha: " + fecha, vista));
                verification = verification + 1;
            }
            alertasQuery.getConnection().close();
            // Finishing after starting sinDataActivity removes this empty screen from the back
            // stack. The rest of onCreate still runs and sets an empty adapter.
            if(verification == 0){
                Intent appIntent = new Intent(getBaseContext(), sinDataActivity.class);
                appIntent.putExtra("identificador", identificador);
                startActivity(appIntent);
                this.finish();
            }

        } catch (Exception e) {
            // The error is only logged, and the screen shows whatever rows were added before the
            // failure.
            e.printStackTrace();
        }
        adapter = new rutasAdapter(this, rutasList);
        recyclerView.setAdapter(adapter);
        // The handler reads rutasList by adapter position, so the list must stay in step with what
        // the adapter displays.
        adapter.setOnItemClickListener(new rutasAdapter.OnItemClickListener() {
            @Override
            public void btnContestarClick(int position) {
                // The folio is inserted as read from the database, while correo is URI-encoded.
                String liga = "http://" + getString(R.string.servidor_web) + "/DM/Portal_rutasAltoriesgo/index.php?folio_alerta=" + rutasList.get(position).getFolio() + "+&correo=" + Uri.encode(correo);
                Intent appIntent = new Intent( alertas_rutas.this, rutas_webView.class);
                appIntent.putExtra("correo", correo);
                appIntent.putExtra("rol", rol);
                appIntent.putExtra("division", division);
                // These extras carry the label-prefixed strings built above, such as "Grupo: X",
                // not the bare column values.
                appIntent.putExtra("grupo", rutasList.get(position).getGrupo());
                appIntent.putExtra("ceve", rutasList.get(position).getCeve());
                appIntent.putExtra("distribucion", rutasList.get(position).getDistribucion());
                appIntent.putExtra("liga", liga);
                startActivity(appIntent);
            }

        });
        btnMenu = findViewById(R.id.menu_rutas);
        logOut = findViewById(R.id.logout_rutas);
        // Starts appLogin without finishing this activity. appLogin forwards straight to
        // MainActivity when a stored session exists.
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appIntent = new Intent(getBaseContext(), appLogin.class);
                startActivity(appIntent);
            }
        });
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialogo builds its dialog with this activity, not with the context passed here.
                Dialogo(getBaseContext());
            }
        });
    }
    /**
     * Splits a comma-separated list whose items may be SQL-style quoted literals, with an optional
     * N prefix and '' standing for one quote. For example, "N'A''B', C" gives ["A'B", "C"]. Null
     * input gives an empty list. Empty items between commas are skipped, but '' gives an empty
     * string. A quote that is never closed takes the rest of the input.
     */
    private static List<String> valoresLista(String lista) {
        List<String> valores = new ArrayList<>();
        if (lista == null) {
            return valores;
        }
        int i = 0;
        int n = lista.length();
        while (i < n) {
            char c = lista.charAt(i);
            if (Character.isWhitespace(c) || c == ',') {
                i++;
                continue;
            }
            StringBuilder valor = new StringBuilder();
            if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && lista.charAt(i + 1) == '\'')) {
                // Searching from i finds the opening quote whether it sits at i or just after the
                // N prefix, and i moves past it.
                i = lista.indexOf('\'', i) + 1;
                while (i < n) {
                    char d = lista.charAt(i);
                    if (d == '\'') {
                        // A doubled quote inside a literal stands for one quote character; a
                        // single quote closes the literal.
                        if (i + 1 < n && lista.charAt(i + 1) == '\'') {
                            valor.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    valor.append(d);
                    i++;
                }
            } else {
                // An unquoted item runs to the next comma or to the end and is trimmed; for
                // example, " b c ,d" yields "b c" and then "d".
                int fin = lista.indexOf(',', i);
                if (fin < 0) {
                    fin = n;
                }
                valor.append(lista.substring(i, fin).trim());
                i = fin;
            }
            valores.add(valor.toString());
        }
        return valores;
    }
    /**
     * Instead of closing this screen, opens appLogin and leaves this activity on the back stack.
     */
    @Override
    public void onBackPressed() {

        Intent appIntent = new Intent(getBaseContext(), appLogin.class);
        startActivity(appIntent);
    }

    /**
     * Opens a new jTDS connection on each call, and the caller must close it. On failure it shows
     * the error text in a toast and returns null. The permitAll thread policy lets the network
     * call run on the calling thread, which here is the UI thread in onCreate.
     */
    public Connection conexionBD () {

        Connection conn = null;
        try {

            StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(tp);

            // Loads the jTDS driver class so DriverManager can serve the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=DB_USER_PLACEHOLDER;password=DB_PASSWORD_PLACEHOLDER");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return conn;
    }
    /**
     * Asks for confirmation before logging out. "SI" clears the stored route session and opens
     * rutas_main with correo, while "NO" only shows a toast.
     */
    public void Dialogo(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Deseas cerrar sesión?")
                .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sqLiteDatabase = openOrCreateDatabase("MY_SESION", MODE_PRIVATE, null);
                        // A null where clause deletes every row of SESION_RAR.
                        sqLiteDatabase.delete("SESION_RAR", null, null);
                        sqLiteDatabase.close();
                        Intent appIntent = new Intent( alertas_rutas.this, rutas_main.class);
                        appIntent.putExtra("correo", correo);
                        startActivity(appIntent);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getBaseContext(), "¡Cancelado!", Toast.LENGTH_SHORT).show();
                    }
                });
        builder.show();
    }
}
