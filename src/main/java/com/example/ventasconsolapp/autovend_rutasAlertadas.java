/*
 * Lists the routes in the user's scope that have a final alert for the week, and opens the detail
 * of the route the user taps. onCreate reads the scope from the launching intent and queries the
 * alerts table through conexionBD. It fills four index-aligned lists next to the display rows, so
 * a tapped position i reads the route, ceve, group and ceve name from the same index. The back key
 * goes to the login screen.
 */
package com.example.ventasconsolapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class autovend_rutasAlertadas extends AppCompatActivity {

    ListView listaRutas;
    ResultSet rs;
    //Datos de cada ruta alertada
    List<String> rutas = new ArrayList<>();
    List<String> ceves = new ArrayList<>();
    List<String> grupos = new ArrayList<>();
    List<String> nombresCeve = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autovend_rutas_alertadas);
        setTitle("Microleaks: Autovend");

        //Obtenemos los datos que manda autovend_main
        final String correo = getIntent().getStringExtra("correo");
        final String rol = getIntent().getStringExtra("rolUsuario");
        final String division = getIntent().getStringExtra("division");
        final String semana = getIntent().getStringExtra("semana");
        String grupo = getIntent().getStringExtra("grupo");
        String ceve = getIntent().getStringExtra("ceve");

        listaRutas = (ListView) findViewById(R.id.listaRutas);
        List<String> renglones = new ArrayList<>();

        //Rutas con alerta final de la semana en el alcance del usuario
        try {
            PreparedStatement ps;
            // Divisional users see every alerted route in their division, sorted by ceve, group
            // and route. Any other role is narrowed to its own ceve and group. A missing
            // rolUsuario extra makes rol null; the NullPointerException lands in the catch below
            // and leaves the list empty.
            if (rol.equals("DIVISIONAL")) {
                ps = conexionBD().prepareStatement("SELECT RUTA, CEVE, GRUPO, NOMBRE_CEVE, ALERTA_VISITA FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_INDICADORES_ALERTADOS] WHERE ALERTA_FINAL = 1 AND ANIOSEM = ? AND DIVISION = ? ORDER BY CEVE, GRUPO, RUTA");
                ps.setString(1, semana);
                ps.setString(2, division);
            } else {
                ps = conexionBD().prepareStatement("SELECT RUTA, CEVE, GRUPO, NOMBRE_CEVE, ALERTA_VISITA FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_INDICADORES_ALERTADOS] WHERE ALERTA_FINAL = 1 AND ANIOSEM = ? AND DIVISION = ? AND CEVE = ? AND GRUPO = ? ORDER BY RUTA");
                ps.setString(1, semana);
                ps.setString(2, division);
                ps.setString(3, ceve);
                ps.setString(4, grupo);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                String ruta = rs.getString("RUTA");
                String nombreCeve = rs.getString("NOMBRE_CEVE");
                String grupoRuta = rs.getString("GRUPO");
                // The four lists grow together, one entry per row, so their indexes match the
                // positions in renglones.
                rutas.add(ruta);
                ceves.add(rs.getString("CEVE"));
                grupos.add(grupoRuta);
                nombresCeve.add(nombreCeve);
                //las rutas ya visitadas en el detalle se marcan
                String visita = "1".equals(rs.getString("ALERTA_VISITA")) ? "\nVISITADA" : "";
                // For example, route R102 of CEVE AZCAPOTZALCO, group 1, with ALERTA_VISITA 1,
                // shows three lines: RUTA: R102, then CEVE: CEVE AZCAPOTZALCO  GRUPO: 1, then
                // VISITADA.
                renglones.add("RUTA: " + ruta + "\nCEVE: " + nombreCeve + "  GRUPO: " + grupoRuta + visita);
            }
            // Each load opens its own connection and closes it here once all rows are read.
            ps.getConnection().close();
        } catch (Exception e) {
            // Any failure is only logged, including a null connection, a failed query or a null
            // role. Rows read before the failure stay in the list.
            e.printStackTrace();
        }

        listaRutas.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, renglones));
        listaRutas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                Intent intent = new Intent(autovend_rutasAlertadas.this, autovend_detalleRutas.class);
                // Position i indexes the same row in every list, as filled in the loop above. The
                // role travels on under the key rol, not rolUsuario.
                intent.putExtra("ruta", rutas.get(i));
                intent.putExtra("division", division);
                intent.putExtra("rol", rol);
                intent.putExtra("grupo", grupos.get(i));
                intent.putExtra("ceve", ceves.get(i));
                intent.putExtra("correo", correo);
                intent.putExtra("semana", semana);
                intent.putExtra("nombreCeve", nombresCeve.get(i));
                startActivity(intent);
            }
        });
    }

    //conexión a base de datos de sql server
    public Connection conexionBD() {
        // Returns a new jTDS connection to SQL Server at the host in R.string.servidor_bd. On
        // failure it returns null after showing the error as a toast. Each caller closes the
        // connection it gets.
        Connection con = null;
        try {
            // Lifting the thread policy lets the driver open its socket on the calling thread,
            // which here is the UI thread.
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=DB_USER_PLACEHOLDER;password=DB_PASSWORD_PLACEHOLDER");
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return con;
    }

    //on back action
    @Override
    public void onBackPressed() {
        // super is not called, so this screen is not finished and stays in the back stack under
        // the login screen.
        Intent intent = new Intent(getBaseContext(), appLogin.class);
        startActivity(intent);
    }
}
