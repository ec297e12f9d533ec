/*
 * Runs MainActivity under Robolectric, with Motor answering each script the sync evaluates in the
 * activity's WebView from the pages under src/test/resources/SIGA, and checks four runs: a full
 * sync shown as tables, a closed session that opens SigaActivity once and then repeats, a
 * certificate request in mid-sync, and leaving the screen while a sync is running. Each test must
 * call motor.correr for anything to happen, because a script gets its answer only inside that
 * loop.
 */
package es.mivatro.siga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** La pantalla principal sincronizando contra las páginas de prueba de SIGA. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "es.mivatro.siga")
public class MainActivityTest {
    private ActivityController<MainActivity> app;
    private ShadowActivity main;
    private TextView estado;
    private Button sincronizar;
    private WebView web;
    private Motor motor;

    @Before
    public void abrir() {
        // setup() takes the activity through create, start and resume, so the layout exists and
        // siga.js has been read before the views are looked up.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = shadowOf(app.get());
        // Views are found by position: the bar is the root's first child (status line, then
        // button) and the WebView its second, so reordering the layout makes these casts fail.
        LinearLayout raiz = (LinearLayout) main.getContentView();
        LinearLayout barra = (LinearLayout) raiz.getChildAt(0);
        estado = (TextView) barra.getChildAt(0);
        sincronizar = (Button) barra.getChildAt(1);
        web = (WebView) raiz.getChildAt(1);
        motor = new Motor(web);
    }

    /**
     * Null until MainActivity has loaded its result page, which is how the tests tell that
     * onFinished has run.
     */
    private String pagina() {
        ShadowWebView.LoadDataWithBaseURL d = shadowOf(web).getLastLoadDataWithBaseURL();
        return d == null ? null : d.data;
    }

    @Test
    public void sincronizaLasSeisSeccionesYMuestraLasTablas() {
        assertEquals("Sincronizar", sincronizar.getText().toString());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        sincronizar.performClick();
        assertEquals(SigaSync.PORTAL, shadowOf(web).getLastLoadedUrl());
        // Waits for the second reading stage of that section before waiting for the finished page.
        motor.correr(60_000, () -> estado.getText().toString().equals("Leyendo Próximas designaciones (2 de 4)…"));
        motor.correr(60_000, () -> pagina() != null);

        String html = pagina();
        for (SigaSync.Seccion s : SigaSync.SECCIONES) assertTrue(s.nombre, html.contains("<h2>" + s.nombre + "</h2><p>ok</p>"));
        // Page one gives rows 1 and 2 and the next page gives rows 2 and 3; the table must hold
        // rows 1, 2 and 3 once each, so the repeated row 2 must not appear twice.
        assertTrue(html.contains("<tr><th>Posición</th><th>Turno</th></tr><tr><td>1</td><td>Penal general</td></tr>"
                + "<tr><td>2</td><td>Civil</td></tr><tr><td>3</td><td>Familia</td></tr></table>"));
        assertTrue(html.contains("<td>2026/118</td>"));
        assertFalse(html.contains("Errores"));
        assertEquals("SIGA sincronizado", estado.getText().toString());
        // Exactly one page turn and one search across the whole run.
        assertEquals(1, motor.veces("__siga.next(2,2)"));
        assertEquals(1, motor.veces("__siga.search()"));
    }

    @Test
    public void sinSesionAbreSigaActivityUnaVezYRepite() {
        // With the session closed, Motor serves the login page for every URL.
        motor.sesionAbierta = false;
        sincronizar.performClick();
        motor.correr(10_000, () -> main.peekNextStartedActivityForResult() != null);
        Intent login = main.getNextStartedActivityForResult().intent;
        assertEquals(SigaActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("La sesión de SIGA no está abierta", estado.getText().toString());

        // Delivers the LOGIN result, so onActivityResult starts the second run with trasLogin set.
        main.receiveResult(login, Activity.RESULT_OK, null);
        motor.correr(10_000, () -> false);
        // Two '###' orders mean the sync ran once before SigaActivity and once after it.
        assertEquals(2, motor.veces("__siga.extract('###')"));
        // The second run also needs a login but must not open SigaActivity again.
        assertNull(main.getNextStartedActivityForResult());
        assertEquals("La sesión de SIGA no está abierta", estado.getText().toString());
    }

    @Test
    public void unCertificadoPedidoDuranteLaSincronizacionObligaAIniciarSesion() {
        sincronizar.performClick();
        motor.correr(5_000, () -> false);
        SigaActivityTest.Peticion peticion = new SigaActivityTest.Peticion();
        // Calls the client as the WebView would; the non-interactive client must cancel the
        // request, and its notice must end up opening SigaActivity.
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, peticion);
        assertTrue(peticion.cancelada);
        assertEquals(SigaActivity.class.getName(),
                main.getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(estado.getText().toString().contains("certificado"));
    }

    @Test
    public void salirDeLaPantallaCancelaLaSincronizacion() {
        sincronizar.performClick();
        motor.correr(5_000, () -> false);
        // Orders sent before the activity is destroyed; none may follow once onDestroy has
        // cancelled the sync.
        int ordenes = motor.ordenes.size();
        app.pause().stop().destroy();
        motor.correr(60_000, () -> false);
        assertEquals(ordenes, motor.ordenes.size());
        assertNull(pagina());
    }
}
