/*
 * The app's start: a bar with a status line and a "Sincronizar" button over the WebView that the
 * sync drives. Each press runs a new SigaSync with the page script from assets/siga.js; the result
 * is shown in the same WebView as HTML tables. When SIGA asks for a sign-in, SigaActivity opens
 * and the sync runs again on its return, without reopening it if that run needs it again.
 */
package es.mivatro.siga;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pantalla principal: sincroniza con SIGA y muestra lo leído. */
public class MainActivity extends Activity {

    private static final int LOGIN = 1;

    private WebView web;
    private TextView estado;
    private String js;
    private SigaSync sync;

    /** Ajustes de la WebView que comparten esta pantalla y SigaActivity. */
    static void configurar(WebView web) {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // El acceso pasa por redabogacia.org y abogacia.es.
        cookies.setAcceptThirdPartyCookies(web, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        estado = new TextView(this);
        estado.setText("Pulsa Sincronizar para leer SIGA");
        Button sincronizar = new Button(this);
        sincronizar.setText("Sincronizar");
        sincronizar.setOnClickListener(v -> sincronizar(false));
        LinearLayout raiz = SigaActivity.raizConBarra(this, estado, sincronizar);

        web = new WebView(this);
        configurar(web);
        // Sin nadie delante, un certificado pedido durante la sincronización obliga a
        // iniciar sesión.
        web.setWebViewClient(new Certificado.Cliente(this, false, motivo -> {
            if (sync != null) sync.abortar(motivo, true);
        }));
        raiz.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(raiz);

        try (InputStream in = getAssets().open("siga.js")) {
            js = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new IllegalStateException("Falta assets/siga.js", e);
        }
    }

    /**
     * Cada vez un SigaSync nuevo, con un Listener que sabe si sigue a SigaActivity.
     * trasLogin: la sincronización que sigue a SigaActivity, que no la vuelve a abrir.
     */
    private void sincronizar(boolean trasLogin) {
        if (sync != null && sync.isActivo()) return;
        sync = new SigaSync(web, js, new SigaSync.Listener() {
            @Override
            public void onProgress(String clave, String etapa) {
                estado.setText(etapa);
            }

            @Override
            public void onFinished(JSONObject resultado, JSONArray errores) {
                estado.setText(errores.length() == 0 ? "SIGA sincronizado" : "SIGA sincronizado con errores");
                web.loadDataWithBaseURL(null, html(resultado, errores), "text/html", "UTF-8", null);
            }

            @Override
            public void onLoginRequired(String motivo) {
                estado.setText(motivo);
                if (!trasLogin) startActivityForResult(new Intent(MainActivity.this, SigaActivity.class), LOGIN);
            }
        });
        sync.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN) sincronizar(true);
    }

    @Override
    protected void onDestroy() {
        if (sync != null) sync.cancel();
        super.onDestroy();
    }

    /** Una tabla por sección leída y después la lista de errores. */
    private static String html(JSONObject resultado, JSONArray errores) {
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        for (SigaSync.Seccion s : SigaSync.SECCIONES) {
            JSONObject o = resultado.optJSONObject(s.id);
            if (o == null) continue;
            b.append("<h2>").append(esc(s.nombre)).append("</h2><p>").append(esc(o.optString("estado")))
                    .append("</p><table border=\"1\">");
            fila(b, "th", o.optJSONArray("header"));
            JSONArray filas = o.optJSONArray("rows");
            for (int i = 0; filas != null && i < filas.length(); i++) fila(b, "td", filas.optJSONArray(i));
            b.append("</table>");
        }
        if (errores.length() > 0) {
            b.append("<h2>Errores</h2><ul>");
            for (int i = 0; i < errores.length(); i++) {
                JSONObject e = errores.optJSONObject(i);
                b.append("<li><b>").append(esc(e.optString("nombre"))).append("</b>: ")
                        .append(esc(e.optString("mensaje"))).append("</li>");
            }
            b.append("</ul>");
        }
        return b.append("</body></html>").toString();
    }

    private static void fila(StringBuilder b, String celda, JSONArray textos) {
        b.append("<tr>");
        for (int i = 0; textos != null && i < textos.length(); i++) {
            b.append('<').append(celda).append('>').append(esc(textos.optString(i))).append("</").append(celda).append('>');
        }
        b.append("</tr>");
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
