/*
 * Drives each screen through its branches against the sample data that StandIns serves. Login
 * refusals and session reuse come first, then the four setup screens with valid and invalid
 * addresses, a divisional registration and an unreachable database. The rest cover logout, KPI
 * colouring and click rules on the route detail, divisional scopes, the distribution filter, the
 * empty-list redirect and back navigation from the portal. Each test reads the result from the
 * next started intent, the latest toast, widget state, the app's SQLite session tables or rows in
 * the StandIns database, using the helpers inherited from WithStandIns.
 */
package com.example.ventasconsolapp;

import static com.example.ventasconsolapp.JobsTest.DETALLE_R101;
import static com.example.ventasconsolapp.JobsTest.SUPERVISOR_AZCAPOTZALCO;
import static com.example.ventasconsolapp.JobsTest.background;
import static com.example.ventasconsolapp.JobsTest.kpi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules and branches that the jobs rest on. */
public class RulesTest extends WithStandIns {
    /**
     * Parsed once as ARGB ints, so they compare directly with getCurrentTextColor() and with the
     * background colour that JobsTest.background returns.
     */
    static final int RED = Color.parseColor("#e63900");
    static final int YELLOW = Color.parseColor("#ffcc00");
    static final int GREEN = Color.parseColor("#00cc00");

    /**
     * Fills both login fields and presses the button; click() then idles the looper so the toast
     * or the started intent is there to check.
     */
    private void logIn(appLogin login, String correo, String numero) {
        ((EditText) login.findViewById(R.id.correoLogin)).setText(correo);
        ((EditText) login.findViewById(R.id.passLogin)).setText(numero);
        click(login, R.id.btnLogin);
    }

    /**
     * Each refused attempt must leave no started intent. A later start with a row already in
     * SESION_APLICACION must skip the form and open the menu with the stored full name.
     */
    @Test
    public void loginRefusesAForeignAddressAndAnUnknownNumberAndReopensAStoredSession() {
        appLogin login = start(appLogin.class);
        // The number is right here but the address domain differs from CORREO, so the login is
        // refused on the address alone.
        logIn(login, "ana.lopez@otra.example", "1001");
        assertEquals("¡Favor de colocar credenciales correctas!", ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
        // Without the reset the next toast check could pass on the toast left over from the first
        // refusal.
        ShadowToast.reset();
        // The correct address with a number the data does not know, so the refusal comes from the
        // number check.
        logIn(login, CORREO, "9999");
        assertEquals("¡Favor de colocar credenciales correctas!", ShadowToast.getTextOfLatestToast());
        assertNull(next(login));

        // No CREATE TABLE is issued, so this insert relies on SESION_APLICACION already existing
        // after the first login screen has started.
        app.openOrCreateDatabase("MY_SESION", 0, null)
                .execSQL("INSERT INTO SESION_APLICACION VALUES ('" + CORREO + "', 'ANA LOPEZ PEREZ')");
        appLogin again = start(appLogin.class);
        Intent menu = next(again);
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("ANA LOPEZ PEREZ", menu.getStringExtra("nombreCompleto"));
    }

    /**
     * Each setup screen reads its own session table and, when it finds a row for CORREO, forwards
     * to its alerts screen with values taken from that row.
     */
    @Test
    public void setupScreensWithAStoredSessionGoStraightToTheAlerts() {
        SQLiteDatabase db = app.openOrCreateDatabase("MY_SESION", 0, null);
        db.execSQL("CREATE TABLE SESION(CORREO, ROL, DIVISION, CEVE_ID, GRUPO)");
        db.execSQL("INSERT INTO SESION VALUES ('" + CORREO + "', 'SUPERVISOR', 'CENTRO', '1001', '1')");
        db.execSQL("CREATE TABLE SESION_CLIENTES(CORREO, ROL, DIVISION, NOMBRE_CEVE, GRUPO)");
        db.execSQL("INSERT INTO SESION_CLIENTES VALUES ('" + CORREO + "', 'DIVISIONAL', 'CENTRO', NULL, NULL)");
        db.execSQL("CREATE TABLE SESION_RAR(CORREO, ROL, DIVISION, NOMBRE_CEVE, GRUPO, DISTRIBUCION)");
        db.execSQL("INSERT INTO SESION_RAR VALUES ('" + CORREO + "', 'DIVISIONAL', 'CENTRO', NULL, NULL, 'DETALLE')");
        db.execSQL("CREATE TABLE SESION_MODERNO(CORREO, ROL, DIVISION, NOMBRE_CEVE, GRUPO, TOKEN)");
        db.execSQL("INSERT INTO SESION_MODERNO VALUES ('" + CORREO + "', 'SUPERVISOR', 'CENTRO', 'CEVE AZCAPOTZALCO', '1', 'tok-1')");

        // The three extras are joined into one string, so a single failure message shows all of
        // them.
        Intent autovend = next(start(autovend_main.class));
        assertEquals(autovend_rutasAlertadas.class.getName(), autovend.getComponent().getClassName());
        assertEquals("1001|1|202648", autovend.getStringExtra("ceve") + "|" + autovend.getStringExtra("grupo")
                + "|" + autovend.getStringExtra("semana"));
        Intent clientes = next(start(clientes_main.class));
        assertEquals(alertas_clientes.class.getName(), clientes.getComponent().getClassName());
        assertEquals("DIVISIONAL", clientes.getStringExtra("rol"));
        Intent rutas = next(start(rutas_main.class));
        assertEquals(alertas_rutas.class.getName(), rutas.getComponent().getClassName());
        // The DISTRIBUCION column holds DETALLE, but the screen is expected to pass it on wrapped
        // in single quotes, ready to be used as a literal list.
        assertEquals("'DETALLE'", rutas.getStringExtra("cadenaDistr"));
        Intent moderno = next(start(cmoderno_main.class));
        assertEquals(alertas_moderno.class.getName(), moderno.getComponent().getClassName());
        assertEquals("tok-1", moderno.getStringExtra("token"));
    }

    /** The four setup screens and their Continuar buttons. */
    static final Class<?>[] SETUPS = {autovend_main.class, clientes_main.class, rutas_main.class, cmoderno_main.class};
    /**
     * Kept in the same order as SETUPS; index i of each array belongs to the same screen.
     */
    static final int[] CONTINUAR = {R.id.buttonContinuar, R.id.btnContinuar_clientes, R.id.btnContinuar_rutas, R.id.btnContinuar_moderno};

    @Test
    public void setupRefusesAnInvalidAddressAndGoesOnWithTheCorrectedOne() {
        // Email field ids, again indexed in step with SETUPS.
        int[] fields = {R.id.textCorreo, R.id.correoClientes, R.id.correoRutas, R.id.correoModerno};
        for (int i = 0; i < SETUPS.length; i++) {
            // asSubclass turns the Class<?> element into a Class of Activity, as start() requires;
            // the address given has no domain, so the first click must be refused.
            android.app.Activity setup = start(SETUPS[i].asSubclass(android.app.Activity.class), "correo", "ana.lopez");
            click(setup, CONTINUAR[i]);
            assertEquals("¡Favor de colocar correo válido!", ShadowToast.getTextOfLatestToast());
            assertNull(next(setup));
            ((EditText) setup.findViewById(fields[i])).setText(CORREO);
            click(setup, CONTINUAR[i]);
            assertEquals(CORREO, next(setup).getStringExtra("correo"));
        }
    }

    /**
     * Supervisor and a division are picked first, so the ceve and group spinners hold values;
     * switching to divisional must still register with ceve and group 0 and keep null for both in
     * the session.
     */
    @Test
    public void divisionalSetupAfterLookingAtACeveRegistersWithoutCeveAndGroup() throws Exception {
        cmoderno_main moderno = start(cmoderno_main.class, "correo", CORREO);
        // select() throws unless the text is among the spinner's items, so these picks also prove
        // the lists were loaded.
        select(moderno, R.id.rolModerno, "SUPERVISOR");
        select(moderno, R.id.divisionModerno, "NORTE");
        select(moderno, R.id.rolModerno, "DIVISIONAL");
        click(moderno, R.id.btnContinuar_moderno);
        assertEquals(Collections.singletonList(moderno.token + "|DIVISIONAL|NORTE|0|0"),
                stored("SELECT Token, Rol, Division, Ceve, Grupo FROM NOTIFICACIONES.REGISTROS"));
        // The null parts come from String.join, which writes a null column as the text null.
        assertEquals(Collections.singletonList(CORREO + "|DIVISIONAL|NORTE|null|null|" + moderno.token), session("SESION_MODERNO"));

        // with the notification service down no session is kept, so the next visit registers again
        clientes_main clientes = start(clientes_main.class, "correo", CORREO);
        select(clientes, R.id.rolClientes, "SUPERVISOR");
        select(clientes, R.id.divisionClientes, "NORTE");
        select(clientes, R.id.rolClientes, "DIVISIONAL");
        // The picks above were made while StandIns was open; only the click happens without it.
        standIns.close();
        click(clientes, R.id.btnContinuar_clientes);
        // No session row is kept, yet the screen still moves on to the alerts.
        assertEquals(Collections.emptyList(), session("SESION_CLIENTES"));
        assertEquals(alertas_clientes.class.getName(), next(clientes).getComponent().getClassName());
    }

    /**
     * StandIns is closed before any screen starts, so none of them can load data.
     */
    @Test
    public void anUnreachableDatabaseLeavesEveryScreenOpen() throws Exception {
        standIns.close();
        appLogin login = start(appLogin.class);
        logIn(login, CORREO, "1001");
        // A login that cannot be checked starts nothing.
        assertNull(next(login));
        for (int i = 0; i < SETUPS.length; i++) {
            android.app.Activity setup = start(SETUPS[i].asSubclass(android.app.Activity.class), "correo", CORREO);
            click(setup, CONTINUAR[i]);
            // The address is valid, so the toast expected is the incomplete-selection one and not
            // the invalid-address one.
            assertEquals("¡Favor de completar la selección!", ShadowToast.getTextOfLatestToast());
            assertNull(next(setup));
        }
        // Each alerts list and the route list come out empty, and the detail's sales row has no
        // cells.
        assertEquals(0, start(alertas_clientes.class, SUPERVISOR_AZCAPOTZALCO).clientesList.size());
        assertEquals(0, start(alertas_rutas.class, SUPERVISOR_AZCAPOTZALCO).rutasList.size());
        assertEquals(0, start(alertas_moderno.class, SUPERVISOR_AZCAPOTZALCO).modernoList.size());
        autovend_rutasAlertadas routes = start(autovend_rutasAlertadas.class, "correo", CORREO, "rolUsuario", "DIVISIONAL",
                "division", "CENTRO", "semana", "202648");
        assertEquals(0, ((ListView) routes.findViewById(R.id.listaRutas)).getCount());
        assertEquals(0, ((TableRow) start(autovend_detalleRutas.class, DETALLE_R101).findViewById(R.id.ventaRuta)).getChildCount());
    }

    /**
     * Both modules are given a one-column session row; the logout path is expected to empty the
     * table whatever its columns are.
     */
    @Test
    public void loggingOutOfAModuleEmptiesItsSessionAndReturnsToItsSetup() {
        SQLiteDatabase db = app.openOrCreateDatabase("MY_SESION", 0, null);
        db.execSQL("CREATE TABLE SESION_CLIENTES(CORREO)");
        db.execSQL("INSERT INTO SESION_CLIENTES VALUES ('" + CORREO + "')");
        db.execSQL("CREATE TABLE SESION_RAR(CORREO)");
        db.execSQL("INSERT INTO SESION_RAR VALUES ('" + CORREO + "')");

        alertas_clientes clientes = start(alertas_clientes.class, SUPERVISOR_AZCAPOTZALCO);
        click(clientes, R.id.logout_clientes);
        // Pressing the logout button alone only opens the question; the row is removed only after
        // it is answered yes.
        confirm();
        assertEquals(Collections.emptyList(), session("SESION_CLIENTES"));
        Intent setup = next(clientes);
        assertEquals(clientes_main.class.getName(), setup.getComponent().getClassName());
        // The setup screen is reopened with the same address, so the user does not type it again.
        assertEquals(CORREO, setup.getStringExtra("correo"));

        alertas_rutas rutas = start(alertas_rutas.class, SUPERVISOR_AZCAPOTZALCO);
        click(rutas, R.id.logout_rutas);
        confirm();
        assertEquals(Collections.emptyList(), session("SESION_RAR"));
        assertEquals(rutas_main.class.getName(), next(rutas).getComponent().getClassName());
    }

    @Test
    public void detailColoursEachKpiByItsThresholds() {
        // The shared array is cloned so that the other tests keep route R101; index 1 holds the
        // value of the first extra pair and is replaced with another route.
        String[] r102 = DETALLE_R101.clone();
        r102[1] = "R102";
        autovend_detalleRutas yellow = start(autovend_detalleRutas.class, r102);
        // The expected colours follow the sample KPI rows for each route; each KPI is coloured
        // either through its text colour or through its background, so each is read the way it is
        // coloured.
        assertEquals(YELLOW, background(kpi(yellow, R.id.efectividadVistia)));
        assertEquals(YELLOW, kpi(yellow, R.id.espiralesVacios).getCurrentTextColor());
        assertEquals(YELLOW, kpi(yellow, R.id.bonificacionMerma).getCurrentTextColor());
        assertEquals(YELLOW, background(kpi(yellow, R.id.porcentDex)));
        assertEquals(GREEN, background(kpi(yellow, R.id.máquinasAbandonadas)));
        // Counts are shown with a unit suffix, so both the number and its label are checked.
        assertEquals("0 vale(s)", kpi(yellow, R.id.valesEfectivo).getText().toString());
        assertEquals(GREEN, kpi(yellow, R.id.valesEfectivo).getCurrentTextColor());
        assertEquals("2 máquinas", kpi(yellow, R.id.existenciaMenor).getText().toString());
        assertEquals(RED, kpi(yellow, R.id.existenciaMenor).getCurrentTextColor());
        assertEquals("$ 0", kpi(yellow, R.id.monedero).getText().toString());

        String[] r103 = DETALLE_R101.clone();
        r103[1] = "R103";
        autovend_detalleRutas green = start(autovend_detalleRutas.class, r103);
        assertEquals(GREEN, background(kpi(green, R.id.efectividadVistia)));
        assertEquals(GREEN, kpi(green, R.id.espiralesVacios).getCurrentTextColor());
        assertEquals(GREEN, background(kpi(green, R.id.porcentDex)));
        assertEquals("0 máquinas", kpi(green, R.id.existenciaMenor).getText().toString());
        assertEquals("0 vale(s)", kpi(green, R.id.valesEfectivo).getText().toString());
        assertEquals(GREEN, kpi(green, R.id.valesEfectivo).getCurrentTextColor());

        // a route with no KPI rows for the week reads them as zero
        autovend_detalleRutas none = start(autovend_detalleRutas.class, "ruta", "R501", "division", "NORTE", "rol", "SUPERVISOR",
                "grupo", "5", "ceve", "2002", "correo", CORREO, "semana", "202648", "nombreCeve", "CEVE SALTILLO");
        // The percentage text has a space before the sign, and the voucher count is still shown
        // with its suffix.
        assertEquals("0 %", kpi(none, R.id.espiralesVacios).getText().toString());
        assertEquals("0 %", kpi(none, R.id.bonificacionMerma).getText().toString());
        assertEquals("0 vale(s)", kpi(none, R.id.valesEfectivo).getText().toString());

        // R101 is the route whose sample KPIs are expected to cross the red thresholds.
        autovend_detalleRutas red = start(autovend_detalleRutas.class, DETALLE_R101);
        assertEquals(RED, kpi(red, R.id.bonificacionMerma).getCurrentTextColor());
        assertEquals(RED, background(kpi(red, R.id.porcentDex)));
        assertEquals(RED, background(kpi(red, R.id.máquinasAbandonadas)));
        assertEquals(RED, kpi(red, R.id.valesEfectivo).getCurrentTextColor());
    }

    /**
     * Red KPIs open the portal and carry a tipo extra that identifies the KPI; green ones must
     * have no click listener at all.
     */
    @Test
    public void onlyAlertedKpisOpenThePortalWithTheirType() {
        autovend_detalleRutas red = start(autovend_detalleRutas.class, DETALLE_R101);
        kpi(red, R.id.máquinasAbandonadas).performClick();
        // next() consumes the intent, so the following click is checked against a fresh one.
        assertEquals("2", next(red).getStringExtra("tipo"));
        kpi(red, R.id.porcentDex).performClick();
        assertEquals("3", next(red).getStringExtra("tipo"));

        String[] r103 = DETALLE_R101.clone();
        r103[1] = "R103";
        autovend_detalleRutas green = start(autovend_detalleRutas.class, r103);
        // View.performClick returns false when no OnClickListener is set, which is how a KPI that
        // cannot be clicked shows up.
        assertFalse(kpi(green, R.id.efectividadVistia).performClick());
        assertFalse(kpi(green, R.id.máquinasAbandonadas).performClick());
        assertFalse(kpi(green, R.id.porcentDex).performClick());
        assertNull(next(green));
    }

    /**
     * With the divisional role and only a division given, the routes, detail and both alert lists
     * must cover every ceve in that division.
     */
    @Test
    public void divisionalScopesReachEveryCeveOfTheDivision() throws Exception {
        autovend_rutasAlertadas routes = start(autovend_rutasAlertadas.class, "correo", CORREO, "rolUsuario", "DIVISIONAL",
                "division", "CENTRO", "semana", "202648");
        ListView list = routes.findViewById(R.id.listaRutas);
        // Four alerted routes across the division's ceves; position 3 is the one in ceve 1002 and
        // group 3.
        assertEquals(4, list.getCount());
        shadowOf(list).performItemClick(3);
        Intent detail = next(routes);
        assertEquals("R301|1002|3", detail.getStringExtra("ruta") + "|" + detail.getStringExtra("ceve") + "|"
                + detail.getStringExtra("grupo"));

        autovend_detalleRutas r301 = start(autovend_detalleRutas.class, "ruta", "R301", "division", "CENTRO", "rol", "DIVISIONAL",
                "grupo", "3", "ceve", "1002", "correo", CORREO, "semana", "202648", "nombreCeve", "CEVE TLALNEPANTLA");
        assertEquals(RED, background(kpi(r301, R.id.efectividadVistia)));
        assertEquals(RED, kpi(r301, R.id.espiralesVacios).getCurrentTextColor());
        assertEquals(RED, background(kpi(r301, R.id.porcentDex)));
        assertEquals("1 vale(s)", kpi(r301, R.id.valesEfectivo).getText().toString());
        // Reads back the alerted-indicators row to confirm the red visit flag matches what the
        // database holds for R301.
        assertEquals(Collections.singletonList("1"), stored("SELECT ALERTA_VISITA FROM BIMBOMXMKTMIX.ML_AV_INDICADORES_ALERTADOS"
                + " WHERE RUTA = 'R301'"));

        // Two clientes alerts and one moderno alert fall within CENTRO, and the moderno one has
        // folio CM-1.
        alertas_clientes clientes = start(alertas_clientes.class, "correo", CORREO, "rol", "DIVISIONAL", "division", "CENTRO");
        assertEquals(2, clientes.clientesList.size());
        alertas_moderno moderno = start(alertas_moderno.class, "correo", CORREO, "rol", "DIVISIONAL", "division", "CENTRO");
        assertEquals(1, moderno.modernoList.size());
        assertEquals("CM-1", moderno.modernoList.get(0).getFolio());
    }

    @Test
    public void distributionListTakesQuotedDoubledQuoteAndUnicodeLiterals() {
        alertas_rutas alerts = start(alertas_rutas.class, "correo", CORREO, "rol", "DIVISIONAL", "division", "CENTRO",
                "cadenaDistr", "N'DETALLE', 'MAYOREO D''ORO'");
        List<String> folios = new ArrayList<>();
        for (alertasRutas alerta : alerts.rutasList) {
            folios.add(alerta.getFolio());
        }
        // The list is compared in order, so both which alerts are kept and their order are
        // checked.
        assertEquals(Arrays.asList("RAR-4", "RAR-2", "RAR-1"), folios);
    }

    @Test
    public void emptyClientesAndModernoListsOpenTheNoAlertsScreen() {
        // This supervisor, ceve and group have no alerts in the sample data, so both lists come
        // out empty.
        String[] norte = {"correo", CORREO, "rol", "SUPERVISOR", "division", "NORTE", "ceve", "CEVE MONTERREY", "grupo", "4"};
        Intent clientes = next(start(alertas_clientes.class, norte));
        assertEquals(sinDataActivity.class.getName(), clientes.getComponent().getClassName());
        // identificador tells the no-alerts screen which module sent the user there.
        assertEquals("Clientes", clientes.getStringExtra("identificador"));
        Intent moderno = next(start(alertas_moderno.class, norte));
        assertEquals(sinDataActivity.class.getName(), moderno.getComponent().getClassName());
        assertEquals("Moderno", moderno.getStringExtra("identificador"));
    }

    @Test
    public void backFromTheClientesPortalReturnsToTheAlertsOfTheCardsScope() {
        // The group and ceve extras arrive with their display labels in front, just as the cards
        // show them.
        clientes_webView page = start(clientes_webView.class, "correo", CORREO, "rol", "SUPERVISOR", "division", "CENTRO",
                "grupo", "Grupo: 1", "ceve", "Ceve: CEVE AZCAPOTZALCO", "liga", "http://127.0.0.1:8080/DM/Portal_ClientesA_B/index.php");
        page.onBackPressed();
        Intent alerts = next(page);
        assertEquals(alertas_clientes.class.getName(), alerts.getComponent().getClassName());
        // The labels are expected to be stripped, so that the alerts screen gets the bare values
        // it queries with.
        assertEquals("1", alerts.getStringExtra("grupo"));
        assertEquals("CEVE AZCAPOTZALCO", alerts.getStringExtra("ceve"));
    }
}
