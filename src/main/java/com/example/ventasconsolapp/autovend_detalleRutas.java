/*
 * Builds a read-only detail screen of indicators for one route and week. onCreate takes the ruta,
 * division, rol, grupo, ceve and semana extras from the launching intent and opens a SQL Server
 * connection through conexionBD. Every query is filtered by division, ruta and week, and then by
 * ceve when rol is DIVISIONAL or by grupo otherwise. One update marks the matching alerted rows as
 * visited, and nine selects are then read in a fixed order; each value becomes a bold TextView
 * appended to a TableRow that already exists in the layout. Colours come from fixed thresholds for
 * each indicator, and three of the values get a click listener that opens autovend_webView with
 * the same context plus a tipo of "1", "2" or "3". All database work runs synchronously inside one
 * try block, so any exception stops the remaining rows from being filled and is only printed.
 */
package com.example.ventasconsolapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity whose whole content is built once in onCreate; the fields only hold the views and
 * result sets created there.
 */
public class autovend_detalleRutas extends AppCompatActivity {

    /**
     * Header labels filled directly from the intent extras; textMonedero is instead created in
     * code for the monedero row.
     */
    TextView rutaText,ceveText,numeroGrupo,textMonedero;
    /**
     * One view per value from the first query, three per returned row; only the views at indexes 0
     * to 2 are placed in the layout.
     */
    TextView[] textView;
    /**
     * Reassigned to whichever layout row the next created view is appended to.
     */
    TableRow tableRow;
    /**
     * Single-value indicator views, each created in onCreate and appended to its own layout row.
     */
    TextView ceVentas,bonifMerma,porcentDex,espiralesVacios,existenciaMenor,maquinasAbandonadas;
    /**
     * Views for VISITADAS, SALTEADAS and PER_EFEC_VISITA, in that order, three per returned row of
     * the visit query.
     */
    TextView []maquinasText;
    TextView valesEfectivo;
    /**
     * Number of rows the alert update set to visited; zero when no alerted row matched.
     */
    int updateRes;
    /**
     * rs holds the sales and stock rows; rs2 holds the visit rows.
     */
    ResultSet rs;
    /**
     * rs3 first holds the empty-spiral percentage and is then reassigned to each later query in
     * turn, so each result is fully read before the next executeQuery replaces it.
     */
    ResultSet rs2,rs3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.autovend_detalle_rutas);
        setTitle("Microleaks: Autovend");

        //Obtengo los datos del intent que me manda la pantalla anterior
        final String ruta = getIntent().getStringExtra("ruta");
        // rol, grupo, ceve, correo and semanaS are never reassigned, so the anonymous click
        // listeners below can capture them as effectively final, just like the explicitly final
        // ruta and division.
        final String division  = getIntent().getStringExtra("division");
        String rol  = getIntent().getStringExtra("rol");
        String grupo = getIntent().getStringExtra("grupo");
        String ceve  = getIntent().getStringExtra("ceve");
        String correo  = getIntent().getStringExtra("correo");
        String semanaS  = getIntent().getStringExtra("semana");
        String nombre  = getIntent().getStringExtra("nombreCeve");

        rutaText = findViewById(R.id.nombreRuta);
        ceveText = findViewById(R.id.nombreCeve);
        numeroGrupo = findViewById(R.id.numeroGrupo);
        ceVentas = findViewById(R.id.ceVentas);

        // Header text comes straight from the extras; string concatenation turns a missing extra
        // into the text "null".
        rutaText.setText("RUTA: "+ruta);
        ceveText.setText("CEVE: "+ceve);
        numeroGrupo.setText("GRUPO: "+grupo);
        ceVentas.setText("NOMBRE: "+nombre);


        try {

            PreparedStatement ps,ps2,ps3,ps4,ps5,ps6,ps7,ps8,ps9;
            // conexionBD returns null when the connection fails, so the first prepareStatement
            // then throws and the catch at the end leaves every indicator row empty.
            Connection con = conexionBD();

            // DIVISIONAL narrows the queries by ceve, any other role by grupo; a missing rol extra
            // throws here, still inside the try.
            if (rol.equals("DIVISIONAL")) {

                // Sets the visited flag on this route's rows for the week whose final alert is
                // set; this branch also requires both ceve and grupo to match.
                ps4 = con.prepareStatement(
                        "UPDATE [BIMBOMXMKTMIX].[dbo].[ML_AV_INDICADORES_ALERTADOS] SET ALERTA_VISITA = 1 WHERE ALERTA_FINAL = 1 AND DIVISION = ? AND ANIOSEM = ? AND CEVE = ? AND GRUPO = ? AND RUTA = ?");
                ps4.setString(1, division);
                ps4.setString(2, semanaS);
                ps4.setString(3, ceve);
                ps4.setString(4, grupo);
                ps4.setString(5, ruta);
                // GRUPO is selected here, but only VENTA, EXISTENCIA and PER_BONIF are read from
                // the result.
                ps = con.prepareStatement(
                        "SELECT VENTA, EXISTENCIA,PER_BONIF, GRUPO FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_VTA_BONIF_EXIST] WHERE DIVISION = ? AND RUTA = ? AND CEVE = ? AND ANIOSEM = ?");
                ps.setString(1, division);
                ps.setString(2, ruta);
                ps.setString(3, ceve);
                ps.setString(4, semanaS);
                ps2 = con.prepareStatement(
                        "SELECT VISITADAS, SALTEADAS, PER_EFEC_VISITA FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_EFECTIVIDAD_VISITA] WHERE DIVISION = ? AND RUTA = ? AND CEVE = ? AND ANIOSEM = ?");
                ps2.setString(1, division);
                ps2.setString(2, ruta);
                ps2.setString(3, ceve);
                ps2.setString(4, semanaS);
                ps3 = con.prepareStatement(
                        "SELECT PORCENTAJE FROM[BIMBOMXMKTMIX].[dbo].[ML_AV_ESPIRALES_VACIOS]  WHERE DIVISION = ? AND RUTA = ? AND CEVE = ? AND ANIOSEM = ?");
                ps3.setString(1, division);
                ps3.setString(2, ruta);
                ps3.setString(3, ceve);
                ps3.setString(4, semanaS);
                // COUNT(*) yields exactly one row even when no alerted machine matches, so
                // ABANDONADAS is always present.
                ps5 = con.prepareStatement("SELECT COUNT(*) as ABANDONADAS\n" +
                        " FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_SALTEADAS_ABANDONADAS]\n" +
                        " WHERE ALERTA = 1   AND DIVISION = ?  AND ruta = ? AND CEVE = ? AND aniosem = ?");
                ps5.setString(1, division);
                ps5.setString(2, ruta);
                ps5.setString(3, ceve);
                ps5.setString(4, semanaS);
                ps6 = con.prepareStatement("SELECT PER_DEXEO FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_PORCENTAJE_DEX] WHERE DIVISION = ? AND RUTA = ? AND CEVE = ? AND ANIOSEM = ?");
                ps6.setString(1, division);
                ps6.setString(2, ruta);
                ps6.setString(3, ceve);
                ps6.setString(4, semanaS);
                ps7 = con.prepareStatement("SELECT VALES, IMPORTE FROM  [BIMBOMXMKTMIX].[dbo].[ML_AV_VALES]  WHERE DIVISION = ?  AND RUTA = ?  AND CEVE = ? AND ANIOSEM = ?");
                ps7.setString(1, division);
                ps7.setString(2, ruta);
                ps7.setString(3, ceve);
                ps7.setString(4, semanaS);
                ps8 = con.prepareStatement("SELECT CONTEO_FMA FROM  [BIMBOMXMKTMIX].[dbo].[ML_AV_EXISTENCIA_MAQUINA]   WHERE DIVISION = ? AND RUTA = ? AND ALERTA = 1   AND CEVE = ? AND  ANIOSEM = ? ");
                ps8.setString(1, division);
                ps8.setString(2, ruta);
                ps8.setString(3, ceve);
                ps8.setString(4, semanaS);
                ps9 = con.prepareStatement("SELECT MONEDERO FROM  [BIMBOMXMKTMIX].[dbo].[ML_AV_MONEDERO]   WHERE DIVISION = ? AND RUTA = ?   AND CEVE = ? AND ANIOSEM = ?");
                ps9.setString(1, division);
                ps9.setString(2, ruta);
                ps9.setString(3, ceve);
                ps9.setString(4, semanaS);

            } else {
                // Same visited flag as the other branch, here keyed by ruta and grupo without
                // ceve.
                ps4 = con.prepareStatement(
                        "UPDATE [BIMBOMXMKTMIX].[dbo].[ML_AV_INDICADORES_ALERTADOS] SET ALERTA_VISITA = 1 WHERE ALERTA_FINAL = 1 AND DIVISION = ? AND ANIOSEM = ? AND RUTA = ? AND GRUPO = ?");
                ps4.setString(1, division);
                ps4.setString(2, semanaS);
                ps4.setString(3, ruta);
                ps4.setString(4, grupo);
                ps = con.prepareStatement(
                        "SELECT VENTA, EXISTENCIA,PER_BONIF FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_VTA_BONIF_EXIST] WHERE DIVISION = ? AND RUTA = ? AND GRUPO = ? AND ANIOSEM = ?");
                ps.setString(1, division);
                ps.setString(2, ruta);
                ps.setString(3, grupo);
                ps.setString(4, semanaS);
                ps2 = con.prepareStatement(
                        "SELECT VISITADAS, SALTEADAS, PER_EFEC_VISITA  FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_EFECTIVIDAD_VISITA] WHERE DIVISION = ? AND RUTA = ? AND GRUPO = ? AND  ANIOSEM = ?");
                ps2.setString(1, division);
                ps2.setString(2, ruta);
                ps2.setString(3, grupo);
                ps2.setString(4, semanaS);
                ps3 = con.prepareStatement(
                        "SELECT PORCENTAJE FROM[BIMBOMXMKTMIX].[dbo].[ML_AV_ESPIRALES_VACIOS]  WHERE DIVISION = ? AND RUTA = ? AND GRUPO = ?  AND ANIOSEM = ?");
                ps3.setString(1, division);
                ps3.setString(2, ruta);
                ps3.setString(3, grupo);
                ps3.setString(4, semanaS);
                ps5 = con.prepareStatement("SELECT COUNT(*) as ABANDONADAS  FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_SALTEADAS_ABANDONADAS]  WHERE ALERTA = 1   AND DIVISION = ?  AND ruta = ? AND GRUPO = ? AND  ANIOSEM = ?");
                ps5.setString(1, division);
                ps5.setString(2, ruta);
                ps5.setString(3, grupo);
                ps5.setString(4, semanaS);
                ps6 = con.prepareStatement("SELECT PER_DEXEO FROM [BIMBOMXMKTMIX].[dbo].[ML_AV_PORCENTAJE_DEX] WHERE DIVISION = ? AND RUTA = ? AND GRUPO = ?  AND ANIOSEM = ?");
                ps6.setString(1, division);
                ps6.setString(2, ruta);
                ps6.setString(3, grupo);
                ps6.setString(4, semanaS);
                ps7 = con.prepareStatement("SELECT VALES, IMPORTE FROM  [BIMBOMXMKTMIX].[dbo].[ML_AV_VALES]  WHERE DIVISION = ?  AND RUTA = ? AND GRUPO = ? AND ANIOSEM = ?");
                ps7.setString(1, division);
                ps7.setString(2, ruta);
                ps7.setString(3, grupo);
                ps7.setString(4, semanaS);
                ps8 = con.prepareStatement("SELECT CONTEO_FMA FROM  [BIMBOMXMKTMIX].[dbo].[ML_AV_EXISTENCIA_MAQUINA]   WHERE DIVISION = ? AND RUTA = ? AND ALERTA = 1   AND GRUPO = ? AND   ANIOSEM = ?");
                ps8.setString(1, division);
                ps8.setString(2, ruta);
                ps8.setString(3, grupo);
                ps8.setString(4, semanaS);
                ps9 = con.prepareStatement("SELECT MONEDERO FROM  [BIMBOMXMKTMIX].[dbo].[ML_AV_MONEDERO]   WHERE DIVISION = ? AND RUTA = ?   AND GRUPO = ? AND ANIOSEM = ?");
                ps9.setString(1, division);
                ps9.setString(2, ruta);
                ps9.setString(3, grupo);
                ps9.setString(4, semanaS);
            }

            // The three selects run before the update, which only writes to
            // ML_AV_INDICADORES_ALERTADOS, a table none of the selects reads.
            rs = ps.executeQuery();
            rs2 = ps2.executeQuery();
            rs3 = ps3.executeQuery();

            updateRes = ps4.executeUpdate();

            // Both separators are set to ','; the pattern below has no fraction digits, so only
            // the grouping separator appears in the text.
            DecimalFormatSymbols custom=new DecimalFormatSymbols();
            custom.setGroupingSeparator(',');
            custom.setDecimalSeparator(',');

            // Whole numbers print with a "$ " prefix and groups of three digits, e.g. 1234567
            // becomes "$ 1,234,567".
            DecimalFormat formatter = new DecimalFormat("$ #,###",custom);

            List<String> list = new ArrayList<String>();
            // data3 defaults to "0" so the PER_BONIF row still parses when the sales query returns
            // no rows; monedero defaults to empty for the check near the end.
            String data,data2,data3 = "0",monedero = "";

            // Each row appends three values, so with several rows only the first row's values
            // reach layout positions 0 to 2; later values get views that are never added to any
            // row.
            while (rs.next()) {
                data = rs.getString("VENTA");
                data2 = rs.getString("EXISTENCIA");
                data3 = rs.getString("PER_BONIF");

                list.add(data); //Posicion 0 VENTA
                list.add(data2); //Posicion 1 Existencia
                list.add(data3); //Posicion 2 PER_BONIF
            }
            // The index picks the target row: 0 is VENTA, 1 is EXISTENCIA, 2 is the derived
            // inventory days.
            textView = new TextView[list.size()];
            for (int i = 0; i < list.size(); i++) {
                textView[i] = new TextView(this);
                textView[i].setTypeface(textView[i].getTypeface(),Typeface.BOLD);
                textView[i].setTextColor(Color.parseColor("#00cc00"));
                textView[i].setGravity(Gravity.CENTER);

                if(i == 0 ) {
                    tableRow = findViewById(R.id.ventaRuta);
                }else if (i == 1 ) {
                    tableRow = findViewById(R.id.existenciaRuta);
                }else if (i == 2){

                    tableRow = findViewById(R.id.diasRuta);
                    // Días de inventario: existencia entre la venta diaria (venta / 6)
                    float calculo=0.00f;

                    // With EXISTENCIA 400 and VENTA 1200 the divisor is 200 and the quotient 2.0;
                    // Math.round returns an int that is widened back to float, so the text reads
                    // "2.0 días".
                    int numerador = Integer.parseInt(list.get(1));
                    float denominador = Integer.parseInt(list.get(0));
                    // This is float division, so a VENTA of zero does not throw here.
                    denominador = denominador / 6;

                    calculo = (float) numerador / denominador;
                    calculo = Math.round(calculo);
                    String text2= String.valueOf(calculo);

                    text2 = text2.concat(" días");
                    textView[i].setText(text2);
                    tableRow.addView(textView[i]);
                }

                // VENTA and EXISTENCIA are parsed as integers and shown with the currency pattern,
                // e.g. 15300 as "$ 15,300".
                if(i == 0 || i == 1) {
                    int valor = Integer.parseInt(list.get(i));
                    textView[i].setText(formatter.format(valor));
                    tableRow.addView(textView[i]);
                }

            }
            //-----------------TERMINA EL MANEJO DE DATOS DE VENTA Y EXISTENCIA --------------//

            String dato,dato2,dato3,dato5,dato6,dato7, dato9;
            // These defaults are used when a query returns no rows: dato6 and dato9 must parse as
            // numbers, while dato5 relies on COUNT(*) always returning a row.
            dato3 = "";
            dato5 ="";
            dato6 ="0";
            dato7 = "";
            dato9 = "0";

            List<String> list2 = new ArrayList<String>();
            //-----------------MANEJO DE DATOS DE EFECTIVIDAD DE VISITA --------------//
            while (rs2.next()) {
                dato = rs2.getString("VISITADAS");
                dato2 = rs2.getString("SALTEADAS");
                dato3 = rs2.getString("PER_EFEC_VISITA");

                list2.add(dato);
                list2.add(dato2);
                list2.add(dato3);
            }

            // Same index scheme as above: 0 is machines visited, 1 is the itinerary total, 2 is
            // the effectiveness percentage.
            maquinasText = new TextView[list2.size()];
            for (int i = 0; i < list2.size(); i++) {
                maquinasText[i] = new TextView(this);
                maquinasText[i].setTypeface(maquinasText[i].getTypeface(),Typeface.BOLD);
                maquinasText[i].setTextColor(Color.parseColor("#00cc00"));
                maquinasText[i].setGravity(Gravity.CENTER);


                if(i == 0 ) {
                    tableRow = findViewById(R.id.maquinasVisitadas);
                    String renglon2;
                    renglon2 = list2.get(i);
                    renglon2 = renglon2.concat(" máquinas");
                    maquinasText[i].setText(renglon2);

                    tableRow.addView(maquinasText[i]);
                }else if(i == 1 ) {
                    tableRow = findViewById(R.id.maquinasItineradas);

                    // The itinerary total is visited plus skipped, e.g. 40 visited and 5 skipped
                    // show "45 máquinas".
                    int itineradas = Integer.parseInt(list2.get(0))+ Integer.parseInt(list2.get(i));
                    String text= String.valueOf(itineradas);

                    text = text.concat(" máquinas");

                    maquinasText[i].setText(text);

                    tableRow.addView(maquinasText[i]);
                }

                else if (i == 2){


                    //------------COLORES-SEGUN SEA EL RESULTADO------------------------------
                    int valT = Integer.parseInt(list2.get(i));

                    // Integer bands: up to 90 gets "#e63900", 91 to 97 gets "#ffcc00", 98 and
                    // above gets "#00cc00", always with white text.
                    if( valT <=  90 ) {
                        maquinasText[i].setTextColor(Color.parseColor("#FFFFFF"));
                        maquinasText[i].setBackgroundColor(Color.parseColor("#e63900"));

                    }else if ( valT >  90 && valT < 98 )  {
                        maquinasText[i].setTextColor(Color.parseColor("#FFFFFF"));
                        maquinasText[i].setBackgroundColor(Color.parseColor("#ffcc00"));

                    }else {
                        maquinasText[i].setTextColor(Color.parseColor("#FFFFFF"));
                        maquinasText[i].setBackgroundColor(Color.parseColor("#00cc00"));
                    }

                    int valor = Integer.parseInt(list2.get(i));
                    final String tipo = "1";
                    // The listener is attached for values up to and including 98, e.g. 95 and 98
                    // open the web view and 99 does not.
                    if (valor <= 98) {

                        // Forwards this screen's context to autovend_webView with tipo "1"; the
                        // other two listeners differ only in their tipo value.
                        maquinasText[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent2 = new Intent(getBaseContext(), autovend_webView.class);
                                intent2.putExtra("ruta", ruta);
                                intent2.putExtra("division", division);
                                intent2.putExtra("rol", rol);
                                intent2.putExtra("grupo", grupo);
                                intent2.putExtra("correo", correo);
                                intent2.putExtra("ceve", ceve);
                                intent2.putExtra("tipo", tipo);
                                intent2.putExtra("semana", semanaS);
                                startActivity(intent2);

                            }
                        });

                    }

                    // The percentage row is added only after its colours and listener are set.
                    tableRow = findViewById(R.id.efectividadVistia);
                    String renglon2;
                    renglon2 = list2.get(i);
                    renglon2 = renglon2.concat(" %");
                    maquinasText[i].setText(renglon2);

                    tableRow.addView(maquinasText[i]);
                }
            }

            // The last returned row wins; with no rows dato9 stays "0" and falls into the lowest
            // band.
            while (rs3.next()) {
                dato9 = rs3.getString("PORCENTAJE");
            }
            //-----------------MANEJO DE DATOS DEL PORCENTAJE DE ESPIARLES VACIOS --------------//
            tableRow = findViewById(R.id.espiralesVacios);
            espiralesVacios = new TextView(this);
            espiralesVacios.setTypeface(espiralesVacios.getTypeface(),Typeface.BOLD);

            // Bands set only the text colour: 5 or more gets "#e63900", between 2.1 and 5 gets
            // "#ffcc00", lower values get "#00cc00".
            if (Float.parseFloat(dato9) >= 5) {

                espiralesVacios.setTextColor(Color.parseColor("#e63900"));
            } else if( Float.parseFloat(dato9) >= 2.1 && Float.parseFloat(dato9) < 5) {

                espiralesVacios.setTextColor(Color.parseColor("#ffcc00"));
            }
            else {

                espiralesVacios.setTextColor(Color.parseColor("#00cc00"));
            }
            espiralesVacios.setGravity(Gravity.CENTER);
            espiralesVacios.setText(dato9+" %");
            tableRow.addView(espiralesVacios);
            //-----------------TERMINA EL MANEJO DE DATOS DEL PORCENTAJE DE ESPIARLES VACIOS --------------//

            //-----------------MANEJO DE DATOS DE MAQUINAS ABANONDADAS --------------//
            rs3 = ps5.executeQuery();
            // COUNT(*) returns a single row, so dato5 holds a number after this loop.
            while (rs3.next()) {
                dato5 = rs3.getString("ABANDONADAS");
            }

            tableRow = findViewById(R.id.máquinasAbandonadas);

            maquinasAbandonadas = new TextView(this);
            maquinasAbandonadas.setTypeface(maquinasAbandonadas.getTypeface(),Typeface.BOLD);


            // Any abandoned machine makes the cell "#e63900" and zero makes it "#00cc00"; only a
            // positive count below gets the listener with tipo "2".
            if (Integer.parseInt(dato5) >= 1) {

                maquinasAbandonadas.setBackgroundColor(Color.parseColor("#e63900"));
                maquinasAbandonadas.setTextColor(Color.parseColor("#FFFFFF"));
            } else {

                maquinasAbandonadas.setBackgroundColor(Color.parseColor("#00cc00"));
                maquinasAbandonadas.setTextColor(Color.parseColor("#FFFFFF"));
            }
            final String tipo2 = "2";

            if( Integer.parseInt(dato5) > 0 ) {
                maquinasAbandonadas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent2 = new Intent(getBaseContext(), autovend_webView.class);
                        intent2.putExtra("ruta", ruta);
                        intent2.putExtra("division", division);
                        intent2.putExtra("rol", rol);
                        intent2.putExtra("grupo", grupo);
                        intent2.putExtra("ceve", ceve);
                        intent2.putExtra("correo", correo);
                        intent2.putExtra("tipo", tipo2);
                        intent2.putExtra("semana", semanaS);
                        startActivity(intent2);

                    }
                });
            }
            maquinasAbandonadas.setGravity(Gravity.CENTER);
            maquinasAbandonadas.setText(dato5+" máquinas");
            tableRow.addView(maquinasAbandonadas);
            //-----------------TERMINA EL MANEJO DE DATOS DE MAQUINAS ABANONDADAS --------------//

            //-----------------MANEJO DE DATOS PORCENTAJE DE BONIFICACIONES  --------------//
            tableRow = findViewById(R.id.bonificacionMerma);

            bonifMerma = new TextView(this);
            bonifMerma.setTypeface(bonifMerma.getTypeface(),Typeface.BOLD);



            // data3 is PER_BONIF from the last sales row, or "0" when there was none; 0.9 and
            // above gets "#e63900", 0.4 to 0.9 gets "#ffcc00", and lower values get "#00cc00",
            // e.g. 0.5 takes the middle colour.
            if (Float.parseFloat(data3) >= 0.9) {

                bonifMerma.setTextColor(Color.parseColor("#e63900"));
            } else if( Float.parseFloat(data3) >= 0.4 && Float.parseFloat(data3) <= 0.9) {

                bonifMerma.setTextColor(Color.parseColor("#ffcc00"));
            }
            else {

                bonifMerma.setTextColor(Color.parseColor("#00cc00"));
            }
            bonifMerma.setGravity(Gravity.CENTER);
            bonifMerma.setText(data3+" %");
            tableRow.addView(bonifMerma);
            //-----------------TERMINA EL MANEJO DE DATOS DE PORCENTAJE DE BONIFICACIONES   --------------//

            //-----------------MANEJO DE DATOS DE CONSULTA DE DEX  --------------//
            rs3 = ps6.executeQuery();

            while (rs3.next()) {
                dato6 = rs3.getString("PER_DEXEO");
            }

            tableRow = findViewById(R.id.porcentDex);
            porcentDex = new TextView(this);
            porcentDex.setTypeface(porcentDex.getTypeface(),Typeface.BOLD);

            // Integer bands as white text on a background: up to 95 gets "#e63900", 96 and 97 get
            // "#ffcc00", 98 and above get "#00cc00"; with no rows dato6 stays "0" and lands in the
            // first band.
            if (Integer.parseInt(dato6) <= 95) {

                porcentDex.setTextColor(Color.parseColor("#FFFFFF"));
                porcentDex.setBackgroundColor(Color.parseColor("#e63900"));
            } else if(Integer.parseInt(dato6) > 95 && Integer.parseInt(dato6) <= 97) {

                porcentDex.setTextColor(Color.parseColor("#FFFFFF"));
                porcentDex.setBackgroundColor(Color.parseColor("#ffcc00"));

            }
            else {

                porcentDex.setTextColor(Color.parseColor("#FFFFFF"));
                porcentDex.setBackgroundColor(Color.parseColor("#00cc00"));
            }
            final String tipo3 = "3";
            // The first two bands (97 or less) are clickable and open the web view with tipo "3".
            if (Integer.parseInt(dato6) <=97) {
                porcentDex.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent2 = new Intent(getBaseContext(), autovend_webView.class);
                        intent2.putExtra("ruta", ruta);
                        intent2.putExtra("division", division);
                        intent2.putExtra("rol", rol);
                        intent2.putExtra("grupo", grupo);
                        intent2.putExtra("ceve", ceve);
                        intent2.putExtra("correo", correo);
                        intent2.putExtra("tipo", tipo3);
                        intent2.putExtra("semana", semanaS);
                        startActivity(intent2);
                    }
                });
            }


            porcentDex.setGravity(Gravity.CENTER);
            porcentDex.setText(dato6+ " %");
            tableRow.addView(porcentDex);
            //-----------------TERMINA EL MANEJO DE DATOS DE CONSULTA DE DEX  --------------//

            //-----------------MANEJO DE DATOS VALES DE EFECTIVO  --------------//
            rs3 = ps7.executeQuery();

            // The last row wins; dato7 stays empty when no row matches.
            while (rs3.next()) {
                dato7 = rs3.getString("VALES");
            }

            tableRow = findViewById(R.id.valesEfectivo);
            valesEfectivo = new TextView(this);
            valesEfectivo.setTypeface(valesEfectivo.getTypeface(),Typeface.BOLD);

            valesEfectivo.setGravity(Gravity.CENTER);
            // Null, empty or below 1 all show "0 vale(s)"; the null and empty checks come first so
            // that short-circuiting keeps parseInt from seeing those values.
            if (dato7 == null || dato7.isEmpty() || Integer.parseInt(dato7) < 1) {
                valesEfectivo.setTextColor(Color.parseColor("#00cc00"));
                valesEfectivo.setText("0 vale(s)");
            } else if(Integer.parseInt(dato7) >= 1) {

                valesEfectivo.setTextColor(Color.parseColor("#e63900"));
                valesEfectivo.setText(dato7 + " vale(s)");
            }


            tableRow.addView(valesEfectivo);
            //-----------------TERMINA EL MANEJO DE DATOS DE CONSULTA DE VALES DE EFECTIVO  --------------//

            //-----------------MANEJO DE DATOS DE EXISTENCIA MENOR  --------------//
            rs3 = ps8.executeQuery();

            // Stays empty when no row passes the ALERTA = 1 filter.
            String datoFma = "";
            while (rs3.next()) {
                datoFma = rs3.getString("CONTEO_FMA");
            }

            tableRow = findViewById(R.id.existenciaMenor);
            existenciaMenor = new TextView(this);
            existenciaMenor.setTypeface(existenciaMenor.getTypeface(),Typeface.BOLD);

            existenciaMenor.setTextColor(Color.parseColor("#00cc00"));
            existenciaMenor.setGravity(Gravity.CENTER);

            // No alerted row shows "0 máquinas" in "#00cc00"; otherwise the count is shown in
            // "#e63900".
            if (datoFma.isEmpty() ) {

                existenciaMenor.setText("0 máquinas");
                existenciaMenor.setTextColor(Color.parseColor("#00cc00"));
            } else {

                existenciaMenor.setTextColor(Color.parseColor("#e63900"));
                existenciaMenor.setText( datoFma+ " máquinas");
            }


            tableRow.addView(existenciaMenor);
            //-----------------TERMINA EL MANEJO DE DATOS DE EXISTENCIA MENOR  --------------//

            //-----------------MANEJO DE DATOS DEL MONEDERO --------------//

            rs3  = ps9.executeQuery();

            // The last row wins; with no row monedero stays empty.
            while (rs3.next()){
                monedero = rs3.getString("MONEDERO");
            }

            tableRow = findViewById(R.id.monedero);
            textMonedero = new TextView(this);
            textMonedero.setTypeface(textMonedero.getTypeface(),Typeface.BOLD);

            textMonedero.setTextColor(Color.parseColor("#00cc00"));

            textMonedero.setGravity(Gravity.CENTER);
            // An empty value formats zero; otherwise the value must parse as an integer, e.g.
            // "2500" shows "$ 2,500".
            if (monedero.isEmpty()){
                textMonedero.setText(formatter.format(0));
            }else {
                textMonedero.setText(formatter.format(Integer.parseInt(monedero)));
            }
            tableRow.addView(textMonedero);
            // Closed here, after every result set has been read.
            con.close();


            //-----------------TERMINA EL MANEJO DE DATOS DE MONEDERO --------------//


        } catch (Exception e) {
            // Any failure, from a null connection to a value that does not parse, is printed, and
            // the rows not yet filled stay empty.
            e.printStackTrace();

        }

    }

    /**
     * Opens a connection through the jTDS driver. On failure it shows the exception message as a
     * Toast and returns null, which makes the caller's first prepareStatement throw inside its
     * try.
     */
    public Connection conexionBD(){

        Connection connection = null;

        try {

            // Permits all operations, network included, on the calling thread, and the policy
            // stays in effect after this call; onCreate calls this on the main thread, where
            // Android would otherwise reject the network access.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loading the class registers the jTDS driver with DriverManager, so the jdbc:jtds URL
            // below resolves to it.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            // The host name comes from the servidor_bd string resource and is joined into the
            // connection URL.
            connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + getString(R.string.servidor_bd) + ";databaseName=BIMBOMXMKTMIX;user=DB_USER_PLACEHOLDER;password=DB_PASSWORD_PLACEHOLDER");

        }catch (Exception ex){
            // The error is only shown briefly; connection stays null and is returned as such.
            Toast.makeText(getApplicationContext(),ex.getMessage(),Toast.LENGTH_SHORT).show();

        }

        return  connection;
    }
}
