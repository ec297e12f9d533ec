/*
 * Opens the SIGA sign-in portal full screen in a WebView under a title bar, using the same WebView
 * setup as the main screen and a client-certificate WebViewClient whose notices appear as toasts.
 * Navigation stays inside the view only for hosts ending in the two bar domains; other links and
 * every download are handed to another app through ACTION_VIEW. Cookies are flushed on pause and
 * on exit, and the caller always receives RESULT_OK, whether or not a login took place.
 */
package es.mivatro.siga;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * En esta ventana el usuario se identifica en SIGA. Al cerrarla (con el botón o
 * volviendo atrás hasta el principio) se guardan las cookies y se devuelve
 * RESULT_OK.
 */
public class SigaActivity extends Activity {

    /**
     * Created in onCreate and read by onBackPressed, so back handling relies on onCreate having
     * run first.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Barra superior con un botón para volver a la app cuando el usuario ya
        // está identificado.
        TextView titulo = new TextView(this);
        titulo.setText("SIGA · inicia sesión y vuelve");
        Button listo = new Button(this);
        listo.setText("Volver a la app");
        listo.setOnClickListener(v -> terminar());
        LinearLayout raiz = raizConBarra(this, titulo, listo);

        web = new WebView(this);
        MainActivity.configurar(web); // el mismo motor que la pantalla principal
        // Cliente con certificado; los avisos se muestran como Toast.
        web.setWebViewClient(new Certificado.Cliente(this, true,
                motivo -> Toast.makeText(this, motivo, Toast.LENGTH_LONG).show()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // getHost is null for URIs without an authority, such as mailto:, so it becomes an
                // empty string that matches neither suffix and is sent outside.
                String host = u.getHost() == null ? "" : u.getHost();
                // Los dominios de la abogacía se quedan en la ventana; el resto se
                // abre fuera.
                if (host.endsWith("redabogacia.org") || host.endsWith("abogacia.es")) return false;
                // Returning true cancels the load inside the view after the URI has been handed to
                // whichever app claims it, or a toast has said that none does.
                abrirFuera(u);
                return true;
            }
        });
        // The WebView does not save files itself; the download URL is passed on as a plain view
        // intent.
        web.setDownloadListener((url, ua, cd, mime, len) -> abrirFuera(Uri.parse(url)));
        // Height 0 with weight 1 lets the page fill all the space under the bar.
        raiz.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(raiz);

        // Olvidar la elección de certificado anterior antes de cargar el portal.
        WebView.clearClientCertPreferences(() -> web.loadUrl(SigaSync.PORTAL));
    }

    /** Fondo y barra superior (texto y botón) que comparten esta ventana y MainActivity. */
    static LinearLayout raizConBarra(Activity a, TextView titulo, Button boton) {
        LinearLayout raiz = new LinearLayout(a);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(Color.parseColor("#13233A"));

        LinearLayout barra = new LinearLayout(a);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        barra.setPadding(24, 8, 8, 8);
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(15);
        // Zero width with weight 1 makes the title take all leftover width, which pushes the
        // button to the right edge.
        barra.addView(titulo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        barra.addView(boton);
        raiz.addView(barra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return raiz;
    }

    /** Abre la dirección en otra app; si ninguna la acepta, solo lo avisa. */
    private void abrirFuera(Uri u) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Ninguna app puede abrir " + u, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Flushing before finish means the cookies are written by the time the caller reacts to
     * RESULT_OK; the result is OK even if the user never signed in.
     */
    private void terminar() {
        CookieManager.getInstance().flush();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; only when there is nothing left does it close the
        // window, exactly like the button.
        if (web.canGoBack()) web.goBack();
        else terminar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Que las cookies de SIGA no se queden solo pendientes de escribir.
        CookieManager.getInstance().flush();
    }
}
