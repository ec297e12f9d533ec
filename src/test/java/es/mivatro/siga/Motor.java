/*
 * Test stand-in for what Robolectric's WebView lacks: it loads each URL that the app asks for in
 * HtmlUnit, from the pages under src/test/resources/SIGA that stand in for SIGA's (the last part
 * of the path names the file; with the session closed every page is the sign-in one), and answers
 * each evaluateJavascript once, as a WebView would, with the JSON text of the value.
 */
package es.mivatro.siga;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

class Motor {
    final WebView web;
    final WebClient navegador = new WebClient();
    /** Última línea de cada script evaluado: la orden que SigaSync envuelve. */
    final List<String> ordenes = new ArrayList<>();
    boolean sesionAbierta = true;
    /** Respuesta a cada script; null lo deja sin respuesta. Por defecto, HtmlUnit. */
    Function<String, String> respuesta = this::ejecutar;
    private String cargada;
    private ValueCallback<String> respondida;

    Motor(WebView web) {
        this.web = web;
        navegador.setWebConnection(new WebConnection() {
            @Override
            public WebResponse getResponse(WebRequest req) throws IOException {
                String ruta = req.getUrl().getPath();
                String pagina = sesionAbierta ? ruta.substring(ruta.lastIndexOf('/') + 1) : "login";
                try (InputStream in = Motor.class.getResourceAsStream("/SIGA/" + pagina)) {
                    return new StringWebResponse(new String(in.readAllBytes(), UTF_8), req.getUrl());
                }
            }

            @Override
            public void close() {}
        });
    }

    /** Ejecuta el script en la página cargada y devuelve su valor como JSON. */
    String ejecutar(String script) {
        try {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(cargada)) navegador.getPage(cargada = url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HtmlPage p = (HtmlPage) navegador.getCurrentWindow().getEnclosedPage();
        Object v = p.executeJavaScript("JSON.stringify((0, eval)(" + JSONObject.quote(script) + "))")
                .getJavaScriptResult();
        return v instanceof String ? (String) v : "null";
    }

    /** Cuántas veces se ha enviado una orden que contiene el texto. */
    int veces(String orden) {
        return (int) ordenes.stream().filter(o -> o.contains(orden)).count();
    }

    /** Deja correr el hilo principal hasta ms de tiempo simulado, o hasta hecho. */
    void correr(long ms, BooleanSupplier hecho) {
        ShadowWebView w = shadowOf(web);
        long fin = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < fin && !hecho.getAsBoolean()) {
            ValueCallback<String> cb = w.getLastEvaluatedJavascriptCallback();
            if (cb != null && cb != respondida) {
                respondida = cb;
                String script = w.getLastEvaluatedJavascript();
                ordenes.add(script.substring(script.lastIndexOf('\n') + 1));
                String r = respuesta.apply(script);
                if (r != null) cb.onReceiveValue(r);
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
    }
}
