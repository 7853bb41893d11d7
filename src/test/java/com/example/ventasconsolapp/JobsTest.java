/*
 * Runs each user job end to end through the app's screens with Robolectric. A test starts an
 * activity with intent extras, fills fields, selects spinner items or clicks views. It then checks
 * the Intent the screen started, rows written to the server database and rows in the local session
 * tables. The fixture values, such as divisions NORTE and CENTRO, week 202648 and route R101, are
 * what the assertions expect back.
 */
package com.example.ventasconsolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** One test a job of the app, driven through its screens as a user drives them. */
public class JobsTest extends WithStandIns {

    @Test
    public void job1_loginWithCorporateAddressAndEmployeeNumberOpensTheMenu() {
        // Login takes the corporate mail plus an employee number as the password. A match opens
        // MainActivity with the full name and stores one mail|name row in SESION_APLICACION.
        appLogin login = start(appLogin.class);
        ((EditText) login.findViewById(R.id.correoLogin)).setText(CORREO);
        ((EditText) login.findViewById(R.id.passLogin)).setText("1001");
        click(login, R.id.btnLogin);

        Intent menu = next(login);
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(CORREO, menu.getStringExtra("correo"));
        assertEquals("ANA LOPEZ PEREZ", menu.getStringExtra("nombreCompleto"));
        assertEquals(Collections.singletonList(CORREO + "|ANA LOPEZ PEREZ"), session("SESION_APLICACION"));
    }

    @Test
    public void job2_menuWelcomesOpensEachModuleAndLogsOut() {
        String[] extras = {"correo", CORREO, "nombreCompleto", "ANA LOPEZ PEREZ"};
        int[] buttons = {R.id.btnAutovend, R.id.btnClientes, R.id.btnRar, R.id.btnCanalMo};
        Class<?>[] modules = {autovend_main.class, clientes_main.class, rutas_main.class, cmoderno_main.class};
        // The menu is started afresh for each button because every click leaves it for a module.
        // Each module must receive both the mail and the full name.
        for (int i = 0; i < buttons.length; i++) {
            MainActivity menu = start(MainActivity.class, extras);
            assertEquals("BIENVENIDO\nANA LOPEZ PEREZ", text(menu.getWindow().getDecorView(), R.id.nombreLog));
            click(menu, buttons[i]);
            Intent module = next(menu);
            assertEquals(modules[i].getName(), module.getComponent().getClassName());
            assertEquals(CORREO, module.getStringExtra("correo"));
            assertEquals("ANA LOPEZ PEREZ", module.getStringExtra("nombreCompleto"));
        }

        // MY_SESION is created first so that its removal by logout can be observed.
        app.openOrCreateDatabase("MY_SESION", 0, null).close();
        MainActivity menu = start(MainActivity.class, extras);
        click(menu, R.id.logout_app);
        // confirm answers the logout dialog. After it, the whole local database is gone and login
        // is the next screen.
        confirm();
        assertFalse(Arrays.asList(app.databaseList()).contains("MY_SESION"));
        assertEquals(appLogin.class.getName(), next(menu).getComponent().getClassName());
    }

    @Test
    public void job3_autovendSetupCascadesRegistersTheTokenAndOpensTheAlertedRoutes() throws Exception {
        autovend_main setup = start(autovend_main.class, "correo", CORREO);
        // The setup screen shows the current year-week, 202648 in the fixture, after Semana:.
        assertEquals("Semana: 202648", text(setup.getWindow().getDecorView(), R.id.textSemana));
        assertEquals(Arrays.asList("CENTRO", "NORTE"), items(setup.findViewById(R.id.selectDivision)));
        // Picking NORTE must narrow the ceves to 2001 and 2002, and picking 2002 must narrow the
        // groups to 5, which proves the cascade.
        select(setup, R.id.selectDivision, "NORTE");
        assertEquals(Arrays.asList("2001", "2002"), items(setup.findViewById(R.id.selectCeves)));
        select(setup, R.id.selectCeves, "2002");
        assertEquals(Collections.singletonList("5"), items(setup.findViewById(R.id.selectGrupo)));
        click(setup, R.id.buttonContinuar);

        // One registration row ties the device token to the chosen scope under module autovend.
        // The local SESION row holds the same scope without the token.
        assertEquals(Collections.singletonList(setup.token + "|" + CORREO + "|SUPERVISOR|NORTE|2002|5"),
                stored("SELECT Token, Correo, Rol, Division, Ceve, Grupo FROM NOTIFICACIONES.REGISTROS WHERE MODULO = 'autovend'"));
        assertEquals(Collections.singletonList(CORREO + "|SUPERVISOR|NORTE|2002|5"), session("SESION"));
        Intent routes = next(setup);
        assertEquals(autovend_rutasAlertadas.class.getName(), routes.getComponent().getClassName());
        // The role is handed over as rolUsuario, the key that autovend_rutasAlertadas reads.
        assertEquals("SUPERVISOR", routes.getStringExtra("rolUsuario"));
        assertEquals("2002", routes.getStringExtra("ceve"));
        assertEquals("5", routes.getStringExtra("grupo"));
        assertEquals("202648", routes.getStringExtra("semana"));
    }

    @Test
    public void job4_alertedRoutesListTheWeeksAlertsAndOpenTheirDetail() {
        // A supervisor of ceve 1001, group 1, in week 202648 sees three alerted routes. The second
        // shows the VISITADA line because its ALERTA_VISITA is 1.
        autovend_rutasAlertadas routes = start(autovend_rutasAlertadas.class, "correo", CORREO, "rolUsuario", "SUPERVISOR",
                "division", "CENTRO", "ceve", "1001", "grupo", "1", "semana", "202648");
        ListView list = routes.findViewById(R.id.listaRutas);
        assertEquals(3, list.getCount());
        assertEquals("RUTA: R101\nCEVE: CEVE AZCAPOTZALCO  GRUPO: 1", list.getItemAtPosition(0));
        assertEquals("RUTA: R102\nCEVE: CEVE AZCAPOTZALCO  GRUPO: 1\nVISITADA", list.getItemAtPosition(1));
        // Tapping row 0 must carry that row's route and ceve name, which shows the parallel lists
        // stay aligned with the displayed rows.
        shadowOf(list).performItemClick(0);

        Intent detail = next(routes);
        assertEquals(autovend_detalleRutas.class.getName(), detail.getComponent().getClassName());
        assertEquals("R101", detail.getStringExtra("ruta"));
        assertEquals("SUPERVISOR", detail.getStringExtra("rol"));
        assertEquals("CEVE AZCAPOTZALCO", detail.getStringExtra("nombreCeve"));
        assertEquals("202648", detail.getStringExtra("semana"));
    }

    /**
     * Extras for the detail of route R101, as the routes screen sends them.
     */
    static final String[] DETALLE_R101 = {"ruta", "R101", "division", "CENTRO", "rol", "SUPERVISOR", "grupo", "1",
            "ceve", "1001", "correo", CORREO, "semana", "202648", "nombreCeve", "CEVE AZCAPOTZALCO"};

    /** The value view that the detail adds to a KPI's row. */
    static TextView kpi(autovend_detalleRutas detail, int row) {
        // Relies on the detail screen adding the value view as the first child of each KPI
        // TableRow.
        return (TextView) ((TableRow) detail.findViewById(row)).getChildAt(0);
    }

    static int background(TextView view) {
        // Throws ClassCastException when the background is not a plain colour, which fails the
        // test.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void job5_routeDetailShowsColouredKpisMarksTheVisitAndOpensThePortal() throws Exception {
        // R101 is also inserted for ceve 1002, group 3. This lets the test show that opening the
        // detail marks only the selected group's row as visited.
        try (java.sql.Connection db = standIns.database()) { // the same route number in another group
            db.createStatement().execute("INSERT INTO BIMBOMXMKTMIX.ML_AV_INDICADORES_ALERTADOS VALUES"
                    + " (202648, 'CENTRO', '1002', 'CEVE TLALNEPANTLA', '3', 'R101', 1, 0)");
        }
        autovend_detalleRutas detail = start(autovend_detalleRutas.class, DETALLE_R101);
        assertEquals("RUTA: R101", text(detail.getWindow().getDecorView(), R.id.nombreRuta));
        // Values arrive formatted with units: money with $ and thousands separators, days with one
        // decimal, effectiveness as a whole percent.
        assertEquals("$ 12,000", kpi(detail, R.id.ventaRuta).getText().toString());
        assertEquals("2.0 días", kpi(detail, R.id.diasRuta).getText().toString());
        assertEquals("100 máquinas", kpi(detail, R.id.maquinasItineradas).getText().toString());
        assertEquals("85 %", kpi(detail, R.id.efectividadVistia).getText().toString());
        // At 85 % the effectiveness cell gets the #e63900 background, and the empty-spirals value
        // gets the same colour as its text.
        assertEquals(Color.parseColor("#e63900"), background(kpi(detail, R.id.efectividadVistia)));
        assertEquals(Color.parseColor("#e63900"), kpi(detail, R.id.espiralesVacios).getCurrentTextColor());
        assertEquals("2 máquinas", kpi(detail, R.id.máquinasAbandonadas).getText().toString());
        assertEquals("3 vale(s)", kpi(detail, R.id.valesEfectivo).getText().toString());
        assertEquals("$ 1,500", kpi(detail, R.id.monedero).getText().toString());
        // Rows are ordered by group, 1 then 3. ALERTA_VISITA must read 1 for the group opened and
        // stay 0 for the other.
        assertEquals(Arrays.asList("1", "0"), stored("SELECT ALERTA_VISITA FROM BIMBOMXMKTMIX.ML_AV_INDICADORES_ALERTADOS"
                + " WHERE RUTA = 'R101' AND ANIOSEM = 202648 ORDER BY GRUPO"));

        // Tapping the visit-effectiveness value opens the portal with tipo 1 for the same route.
        kpi(detail, R.id.efectividadVistia).performClick();
        Intent portal = next(detail);
        assertEquals(autovend_webView.class.getName(), portal.getComponent().getClassName());
        assertEquals("1", portal.getStringExtra("tipo"));
        assertEquals("R101", portal.getStringExtra("ruta"));
    }

    @Test
    public void job6_autovendPortalLoadsThePageOfTheRouteAndKpi() {
        autovend_webView portal = start(autovend_webView.class, "ruta", "R101", "division", "CENTRO", "rol", "SUPERVISOR",
                "grupo", "1", "ceve", "1001", "correo", CORREO, "tipo", "2", "semana", "202648");
        WebView page = portal.findViewById(R.id.autovend_webview);
        // Parameters appear in the order the portal screen adds them, and the @ of the mail is
        // encoded as %40.
        assertEquals("http://127.0.0.1:8080/BI/autovend/index.php?ruta=R101&division=CENTRO&rol=SUPERVISOR&grupo=1"
                + "&ceve=1001&correo=ana.lopez%40corporativo.example&tipo=2&semana=202648", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void job7_clientesSetupRegistersTheTokenStoresTheSessionAndOpensTheAlerts() throws Exception {
        clientes_main setup = start(clientes_main.class, "correo", CORREO);
        select(setup, R.id.rolClientes, "SUPERVISOR");
        // For clientes the ceve list holds ceve names, not numbers, so the registration and
        // SESION_CLIENTES rows store CEVE SALTILLO.
        select(setup, R.id.divisionClientes, "NORTE");
        assertEquals(Arrays.asList("CEVE MONTERREY", "CEVE SALTILLO"), items(setup.findViewById(R.id.ceveClientes)));
        select(setup, R.id.ceveClientes, "CEVE SALTILLO");
        select(setup, R.id.grupoClientes, "5");
        click(setup, R.id.btnContinuar_clientes);

        assertEquals(Collections.singletonList(setup.token + "|" + CORREO + "|SUPERVISOR|NORTE|CEVE SALTILLO|5"),
                stored("SELECT Token, Correo, Rol, Division, Ceve, Grupo FROM NOTIFICACIONES.REGISTROS WHERE MODULO = 'clientes'"));
        assertEquals(Collections.singletonList(CORREO + "|SUPERVISOR|NORTE|CEVE SALTILLO|5"), session("SESION_CLIENTES"));
        Intent alerts = next(setup);
        assertEquals(alertas_clientes.class.getName(), alerts.getComponent().getClassName());
        assertEquals("CEVE SALTILLO", alerts.getStringExtra("ceve"));
        assertEquals("5", alerts.getStringExtra("grupo"));
    }

    /**
     * Scope of a supervisor of CEVE AZCAPOTZALCO, group 1, in CENTRO, shared by the alert list
     * tests.
     */
    static final String[] SUPERVISOR_AZCAPOTZALCO = {"correo", CORREO, "rol", "SUPERVISOR", "division", "CENTRO",
            "ceve", "CEVE AZCAPOTZALCO", "grupo", "1"};

    /** The card that a RecyclerView shows at a position. */
    static android.view.View card(RecyclerView list, int position) {
        // Scrolling and then idling lets the card be laid out; before that,
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void job8_clientesAlertsShowTheUnansweredCardsAndAnswerInThePortal() {
        alertas_clientes alerts = start(alertas_clientes.class, SUPERVISOR_AZCAPOTZALCO);
        RecyclerView list = alerts.findViewById(R.id.cardList_clientes);
        // Two unanswered alerts are shown. The first has not been seen, so its visto text is
        // empty; the second reads VISTA.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("CAB-1", text(card(list, 0), R.id.folio_clientes));
        assertEquals("Cliente: ABARROTES LUPITA", text(card(list, 0), R.id.card_cliente_clientes));
        assertEquals("Venta promedio ruta: $ 2400", text(card(list, 0), R.id.card_ventaprom_clientes));
        assertEquals("", text(card(list, 0), R.id.card_visto_clientes));
        assertEquals("VISTA", text(card(list, 1), R.id.card_visto_clientes));

        // Answering card 1 builds the clientes portal link from folio CAB-2 and the encoded mail.
        // The web screen must load exactly that link.
        card(list, 1).findViewById(R.id.contestar_clientes).performClick();
        Intent portal = next(alerts);
        assertEquals(clientes_webView.class.getName(), portal.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/DM/Portal_ClientesA_B/index.php?folio_alerta=CAB-2&correo=ana.lopez%40corporativo.example",
                portal.getStringExtra("liga"));
        clientes_webView page = start(clientes_webView.class, "liga", portal.getStringExtra("liga"));
        assertEquals(portal.getStringExtra("liga"), shadowOf((WebView) page.findViewById(R.id.clientes_webview)).getLastLoadedUrl());

        // The menu action leads back to the login screen.
        click(alerts, R.id.menu_clientes);
        assertEquals(appLogin.class.getName(), next(alerts).getComponent().getClassName());
    }

    @Test
    public void job9_rutasSetupForADivisionalHandsTheDistributionToTheAlerts() {
        rutas_main setup = start(rutas_main.class, "correo", CORREO, "nombreCompleto", "ANA LOPEZ PEREZ");
        // A divisional gets the distribution list instead of ceve and group. The apostrophe in
        // MAYOREO D'ORO exercises the quoting.
        select(setup, R.id.rolRutas, "DIVISIONAL");
        select(setup, R.id.divisionRutas, "NORTE");
        assertEquals(Arrays.asList("DETALLE", "MAYOREO D'ORO"), items(setup.findViewById(R.id.distribucionRutas)));
        select(setup, R.id.distribucionRutas, "MAYOREO D'ORO");
        click(setup, R.id.btnContinuar_rutas);

        // The stored row keeps null for ceve and grupo, since only the distribution completes a
        // divisional's scope.
        assertEquals(Collections.singletonList(CORREO + "|DIVISIONAL|NORTE|null|null|MAYOREO D'ORO"), session("SESION_RAR"));
        Intent alerts = next(setup);
        assertEquals(alertas_rutas.class.getName(), alerts.getComponent().getClassName());
        assertEquals("DIVISIONAL", alerts.getStringExtra("rol"));
        assertEquals("NORTE", alerts.getStringExtra("division"));
        assertEquals("MAYOREO D'ORO", alerts.getStringExtra("distribucion"));
        // cadenaDistr carries the distribution as a quoted literal with the apostrophe doubled.
        assertEquals("'MAYOREO D''ORO'", alerts.getStringExtra("cadenaDistr"));

        // the same distribution holds an alert in CENTRO
        alertas_rutas list = start(alertas_rutas.class, "correo", CORREO, "rol", "DIVISIONAL", "division", "CENTRO",
                "distribucion", "MAYOREO D'ORO", "cadenaDistr", alerts.getStringExtra("cadenaDistr"));
        // Reusing that literal with division CENTRO finds exactly one alert, RAR-4, so the
        // apostrophe does not break the lookup.
        assertEquals(1, list.rutasList.size());
        assertEquals("RAR-4", list.rutasList.get(0).getFolio());
    }

    @Test
    public void job10_rutasAlertsShowTheFlaggedReasonsAndAnswerInThePortal() {
        alertas_rutas alerts = start(alertas_rutas.class, SUPERVISOR_AZCAPOTZALCO);
        RecyclerView list = alerts.findViewById(R.id.cardList_rutas);
        assertEquals(2, list.getAdapter().getItemCount());
        // Card 0 is RAR-2, already seen. Each card lists only its flagged indicators, one name and
        // amount per line, with amounts such as $1,500.5.
        assertEquals("RAR-2", text(card(list, 0), R.id.folio_rutas));
        assertEquals("VISTA", text(card(list, 0), R.id.card_visto_rutas));
        assertEquals("Bonificación: $950\nCompra Fresco: $300\nFolios Cancelados: 2\n", text(card(list, 0), R.id.card_variable_rutas));
        assertEquals("Devolución: $1,500.5\nExistencia Producto: $4,200\nCrédito Pesito: $650\n",
                text(card(list, 1), R.id.card_variable_rutas));
        assertEquals("Fecha: 2026-11-30", text(card(list, 1), R.id.card_fecha_rutas));

        // Answering card 1 opens the route portal. The expected link has a + right after RAR-1,
        // which is how a space is form-encoded.
        card(list, 1).findViewById(R.id.contestar_rutas).performClick();
        Intent portal = next(alerts);
        assertEquals(rutas_webView.class.getName(), portal.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/DM/Portal_rutasAltoriesgo/index.php?folio_alerta=RAR-1+&correo=ana.lopez%40corporativo.example",
                portal.getStringExtra("liga"));
        rutas_webView page = start(rutas_webView.class, "liga", portal.getStringExtra("liga"));
        assertEquals(portal.getStringExtra("liga"), shadowOf((WebView) page.findViewById(R.id.rutas_webview)).getLastLoadedUrl());

        click(alerts, R.id.menu_rutas);
        assertEquals(appLogin.class.getName(), next(alerts).getComponent().getClassName());
    }

    @Test
    public void job11_canalModernoSetupRegistersTheTokenAndKeepsItInTheSession() throws Exception {
        // Canal moderno also keeps the token in its session row, and passes it on to the alerts
        // screen.
        cmoderno_main setup = start(cmoderno_main.class, "correo", CORREO);
        select(setup, R.id.rolModerno, "SUPERVISOR");
        select(setup, R.id.divisionModerno, "NORTE");
        assertEquals(Arrays.asList("CEVE MONTERREY", "CEVE SALTILLO"), items(setup.findViewById(R.id.ceveModerno)));
        select(setup, R.id.ceveModerno, "CEVE SALTILLO");
        assertEquals(Collections.singletonList("5"), items(setup.findViewById(R.id.grupoModerno)));
        click(setup, R.id.btnContinuar_moderno);

        assertEquals(Collections.singletonList(setup.token + "|" + CORREO + "|SUPERVISOR|NORTE|CEVE SALTILLO|5"),
                stored("SELECT Token, Correo, Rol, Division, Ceve, Grupo FROM NOTIFICACIONES.REGISTROS WHERE MODULO = 'moderno'"));
        assertEquals(Collections.singletonList(CORREO + "|SUPERVISOR|NORTE|CEVE SALTILLO|5|" + setup.token),
                session("SESION_MODERNO"));
        Intent alerts = next(setup);
        assertEquals(alertas_moderno.class.getName(), alerts.getComponent().getClassName());
        assertEquals(setup.token, alerts.getStringExtra("token"));
    }

    @Test
    public void job12_canalModernoAlertsShowAmountsPerTypeAndLogOutAtTheWebService() throws Exception {
        try (java.sql.Connection db = standIns.database()) {
            // A registration row for token tok-1 and an empty SESION_MODERNO table let the test
            // check that logout removes both.
            db.createStatement().execute("INSERT INTO NOTIFICACIONES.REGISTROS(MODULO, Token) VALUES ('moderno', 'tok-1')");
        }
        app.openOrCreateDatabase("MY_SESION", 0, null).execSQL("CREATE TABLE SESION_MODERNO(CORREO VARCHAR(255))");
        // Copies the ten supervisor extras into a 12-slot array and fills the last pair with token
        // and tok-1.
        String[] extras = Arrays.copyOf(SUPERVISOR_AZCAPOTZALCO, 12);
        extras[10] = "token";
        extras[11] = "tok-1";
        alertas_moderno alerts = start(alertas_moderno.class, extras);
        RecyclerView list = alerts.findViewById(R.id.cardList_moderno);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("CM-2", text(card(list, 0), R.id.folio_moderno));
        // Each card lists its amounts and percentages in one view, and the weekly sale separately
        // in another.
        assertEquals("Bonificación: $600\nBonificación: 3%\nSaturación (Venta Perdida): $1,250.75\n",
                text(card(list, 0), R.id.card_variableMonto_moderno));
        assertEquals("Devolución: $500\nDevolución: 5%\nRechazos: $1,000\nFolio Cancelados: 2\n",
                text(card(list, 1), R.id.card_variableMonto_moderno));
        assertEquals("VISTA", text(card(list, 1), R.id.card_visto_moderno));
        assertEquals("Venta Semanal: $20,000\n", text(card(list, 0), R.id.card_variable_moderno));

        card(list, 0).findViewById(R.id.contestar_moderno).performClick();
        Intent portal = next(alerts);
        assertEquals(moderno_webView.class.getName(), portal.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/DM/portalcanalmoderno/index.php?folio=CM-2&correo=ana.lopez%40corporativo.example", portal.getStringExtra("liga"));

        // After logout is confirmed, the server registration and the local session rows are gone
        // and the setup screen opens again.
        click(alerts, R.id.logout_moderno);
        confirm();
        assertEquals(Collections.emptyList(), stored("SELECT Token FROM NOTIFICACIONES.REGISTROS"));
        assertEquals(Collections.emptyList(), session("SESION_MODERNO"));
        assertEquals(cmoderno_main.class.getName(), next(alerts).getComponent().getClassName());
    }

    @Test
    public void job13_anEmptyAlertListSaysSoForItsModule() {
        alertas_rutas alerts = start(alertas_rutas.class, "correo", CORREO, "rol", "SUPERVISOR", "division", "NORTE",
                "ceve", "CEVE MONTERREY", "grupo", "4");
        // With no alerts for CEVE MONTERREY, group 4, the alert screen starts sinDataActivity with
        // identificador Rutas and finishes itself.
        Intent none = next(alerts);
        assertEquals(sinDataActivity.class.getName(), none.getComponent().getClassName());
        assertEquals("Rutas", none.getStringExtra("identificador"));
        assertTrue(alerts.isFinishing());

        // The message screen builds its text from that identificador.
        sinDataActivity screen = start(sinDataActivity.class, "identificador", none.getStringExtra("identificador"));
        assertEquals("No hay alertas pendientes de Rutas", text(screen.getWindow().getDecorView(), R.id.textSinData));
    }
}
