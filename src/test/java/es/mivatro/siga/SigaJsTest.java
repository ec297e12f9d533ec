/*
 * Runs assets/siga.js directly in Motor's HtmlUnit browser against the pages under
 * src/test/resources/SIGA, without SigaSync, calling __siga.extract, next and search and checking
 * the JSON they return. The page is fetched again only when the loaded URL changes, so a turned
 * page or a search is still in effect for the next order.
 */
package es.mivatro.siga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.webkit.WebView;

import java.util.Scanner;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** assets/siga.js en HtmlUnit, con la misma envoltura que SigaSync.evaluarRaw. */
@RunWith(RobolectricTestRunner.class)
public class SigaJsTest {
    private WebView web;
    private Motor motor;
    private String js;

    @Before
    public void preparar() throws Exception {
        // The WebView only records loadUrl; Motor opens the recorded URL in HtmlUnit the next time
        // it evaluates a script.
        web = new WebView(RuntimeEnvironment.getApplication());
        motor = new Motor(web);
        // The pattern \A makes Scanner return the whole asset as one token.
        js = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("siga.js"), "UTF-8")
                .useDelimiter("\\A").next();
    }

    /**
     * With pagina null the current page stays as it is. Any exception in the order makes the
     * wrapper return null, which Motor sends back as the text null.
     */
    private String orden(String pagina, String expr) {
        if (pagina != null) web.loadUrl(SigaSync.BASE + "/SIGA/" + pagina);
        return motor.ejecutar(js + "\n;(function(){try{return " + expr + ";}catch(e){return null;}})()");
    }

    private JSONObject extraer(String pagina, String clave) throws Exception {
        return new JSONObject(orden(pagina, "__siga.extract(" + JSONObject.quote(clave) + ")"));
    }

    /**
     * The expected text goes through JSONTokener so that both sides are printed by org.json and
     * spacing does not matter.
     */
    private static void igual(String esperado, Object real) throws Exception {
        assertEquals(new JSONTokener(esperado).nextValue().toString(), real.toString());
    }

    @Test
    public void leeLaTablaSuPaginacionYLaPaginaSiguiente() throws Exception {
        JSONObject t = extraer("JGR_PestanaProximasDesignas.do", "Posición");
        assertEquals("table", t.getString("state"));
        igual("[\"Posición\",\"Turno\"]", t.getJSONArray("header"));
        // Espacios juntados y la fila en blanco fuera.
        igual("[[\"1\",\"Penal general\"],[\"2\",\"Civil\"]]", t.getJSONArray("rows"));
        igual("{\"from\":1,\"to\":2,\"total\":4}", t.getJSONObject("pag"));
        assertFalse(t.getBoolean("loading"));
        assertEquals(SigaSync.BASE + "/SIGA/JGR_PestanaProximasDesignas.do", t.getString("url"));

        assertEquals("true", orden(null, "__siga.next(2,2)"));
        t = extraer(null, "Posición");
        // After the page turn the table reports rows 3 to 4 of 4, and its first row is row 2
        // again.
        igual("{\"from\":3,\"to\":4,\"total\":4}", t.getJSONObject("pag"));
        igual("[[\"2\",\"Civil\"],[\"3\",\"Familia\"]]", t.getJSONArray("rows"));
        assertEquals("false", orden(null, "__siga.next(4,2)"));
    }

    @Test
    public void sinTablaBuscaYDespuesLaLee() throws Exception {
        // Before the search the page has no table and extract reports nodata.
        assertEquals("nodata", extraer("JGR_PestanaDesignas.do", "Designación").getString("state"));
        assertEquals("true", orden(null, "__siga.search()"));
        JSONObject t = extraer(null, "Designación");
        igual("[[\"2026/118\",\"Instrucción 3\"]]", t.getJSONArray("rows"));
        // A second search on the same page answers false.
        assertEquals("false", orden(null, "__siga.search()"));
    }

    @Test
    public void leeLaTablaDentroDelMarcoYReconoceElAcceso() throws Exception {
        JSONObject t = extraer("turnoOficioCenso", "Fecha Inicio");
        igual("[[\"01/12/2026\",\"Penal\"]]", t.getJSONArray("rows"));
        // A table without pagination gives no pag key.
        assertFalse(t.has("pag"));
        motor.sesionAbierta = false;
        // With the session closed Motor serves the login page, and extract must recognise it.
        assertEquals("login", extraer("JGR_PestanaCalendarioGuardias.do", "Fecha Inicio").getString("state"));
    }
}
