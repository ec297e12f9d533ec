/*
 * Runs SigaSync on a bare WebView with an empty page script, replacing Motor.respuesta so that
 * each test writes the page's answers by hand, and checks three limits: one search per section,
 * the time limit on a section that keeps paging, and the overall limit of four minutes. A null
 * answer leaves the callback without a reply, the same as a page that stops responding.
 */
package es.mivatro.siga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Las reglas de SigaSync con respuestas de la página hechas a mano. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "es.mivatro.siga")
public class SigaSyncTest {
    private final WebView web = new WebView(RuntimeEnvironment.getApplication());
    private final Motor motor = new Motor(web);
    private JSONObject resultado;
    private JSONArray errores;

    /** Corre una sincronización hasta su final; el portal siempre está listo. */
    private void sincronizar(Function<String, String> pagina) {
        // Any order mentioning mainWorkArea answers true, so the portal always counts as ready;
        // the '###' order answers nodata, and the test's function answers the rest.
        motor.respuesta = s -> s.contains("mainWorkArea") ? "true"
                : s.contains("'###'") ? "{\"state\":\"nodata\"}" : pagina.apply(s);
        new SigaSync(web, "", new SigaSync.Listener() {
            public void onProgress(String clave, String etapa) {}
            public void onFinished(JSONObject r, JSONArray e) { resultado = r; errores = e; }
            public void onLoginRequired(String motivo) {}
        }).start();
        // 300 simulated seconds is more than the four-minute overall limit, so that limit can be
        // reached.
        motor.correr(300_000, () -> resultado != null);
    }

    /**
     * tabla(1, 2, 2), for example, is a complete single page with rows fila 1 and fila 2, numbered
     * 1 to 2 of 2.
     */
    private static String tabla(int desde, int hasta, int total) {
        return "{\"state\":\"table\",\"header\":[\"Fecha\"],\"rows\":[[\"fila " + desde + "\"],[\"fila " + hasta
                + "\"]],\"pag\":{\"from\":" + desde + ",\"to\":" + hasta + ",\"total\":" + total + "}}";
    }

    @Test
    public void buscaUnaSolaVezYSinTablaLaSeccionAcabaEnError() {
        // Every search succeeds but no table ever appears, so each section must fail with the
        // timeout message.
        sincronizar(s -> s.contains("__siga.search()") ? "true" : "{\"state\":\"nodata\"}");
        assertEquals(2, motor.veces("__siga.search()"));
        assertEquals(SigaSync.SECCIONES.length, errores.length());
        assertEquals("SIGA no ha mostrado la tabla a tiempo", errores.optJSONObject(2).optString("mensaje"));
    }

    @Test
    public void alLimiteDeTiempoGuardaLaSeccionIncompleta() {
        int[] pagina = {1};
        // Cada página nueva llega enseguida, pero nunca se acaban.
        sincronizar(s -> {
            // Page n returns rows 2n-1 and 2n of 1000; after two page turns it returns rows 5 and
            // 6, so the section is never finished.
            if (!s.contains("__siga.next(")) return tabla(2 * pagina[0] - 1, 2 * pagina[0], 1000);
            pagina[0]++;
            return "true";
        });
        JSONObject calendario = resultado.optJSONObject("calendario");
        assertEquals("incompleta", calendario.optString("estado"));
        int filas = calendario.optJSONArray("rows").length();
        // The section must keep the rows read before its time limit and report their count in its
        // error.
        assertTrue(filas > 10);
        assertEquals("Lectura incompleta (" + filas + " filas)", errores.optJSONObject(0).optString("mensaje"));
    }

    @Test
    public void alCaboDeCuatroMinutosTerminaConLoLeido() {
        // Tras la primera sección la página deja de responder.
        sincronizar(s -> s.contains("Fecha Inicio") ? tabla(1, 2, 2) : null);
        assertEquals(2, resultado.optJSONObject("calendario").optJSONArray("rows").length());
        assertEquals(1, errores.length());
        assertEquals("proximas", errores.optJSONObject(0).optString("seccion"));
        assertEquals("SIGA no ha terminado de responder en 4 minutos", errores.optJSONObject(0).optString("mensaje"));
    }
}
