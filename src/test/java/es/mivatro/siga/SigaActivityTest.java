/*
 * Checks SigaActivity, the sign-in window: it must open the portal, keep the bar association's
 * domains inside its WebView, send other links and downloads to other apps through ACTION_VIEW,
 * show a toast when no app can take them, return RESULT_OK from its button or from back, and send
 * certificate requests to the system chooser. Peticion records whether the request was cancelled,
 * and the shadow makes the clear-certificates callback run.
 */
package es.mivatro.siga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.security.IKeyChainAliasCallback;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow is registered for every test in the class, so each WebView the activity builds uses
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SigaActivityTest.WebViewQueOlvidaCertificados.class)
public class SigaActivityTest {

    /** Robolectric no llama al aviso de clearClientCertPreferences; esta sombra sí. */
    @Implements(WebView.class)
    public static class WebViewQueOlvidaCertificados extends ShadowWebView {
        @Implementation
        protected static void clearClientCertPreferences(Runnable hecho) {
            // The callback runs on the calling thread before the method returns.
            hecho.run();
        }
    }

    /** Petición de certificado de SIGA que recuerda si se ha cancelado. */
    static class Peticion extends ClientCertRequest {
        boolean cancelada;
        /**
         * Certificado.Cliente passes the key types, principals, host and port straight to
         * KeyChain.choosePrivateKeyAlias.
         */
        public String[] getKeyTypes() { return new String[] {"RSA"}; }
        public Principal[] getPrincipals() { return null; }
        public String getHost() { return "siga.redabogacia.org"; }
        public int getPort() { return 443; }
        /**
         * proceed and ignore do nothing; the tests only check cancel.
         */
        public void proceed(PrivateKey clave, X509Certificate[] cadena) {}
        public void ignore() {}
        public void cancel() { cancelada = true; }
    }

    private SigaActivity siga;
    private ShadowActivity ventana;
    private WebView web;

    @Before
    public void abrir() {
        siga = Robolectric.buildActivity(SigaActivity.class).setup().get();
        ventana = shadowOf(siga);
        LinearLayout raiz = (LinearLayout) ventana.getContentView();
        // The WebView is the root's second child, after the bar.
        web = (WebView) raiz.getChildAt(1);
    }

    /**
     * The proxy answers every method with the parsed Uri, so only getUrl gives a usable value. A
     * result of false lets the WebView load the page itself, and true means the client has handled
     * the link.
     */
    private boolean navegar(String url) {
        WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req);
    }

    /**
     * Takes the next intent the activity started, so each check consumes one launch.
     */
    private void abreFuera(String url) {
        Intent i = ventana.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    @Test
    public void abreElPortalYSoloLosDominiosDeLaAbogaciaSeQuedanDentro() {
        assertEquals(SigaSync.PORTAL, shadowOf(web).getLastLoadedUrl());
        assertFalse(navegar("https://siga.redabogacia.org/SIGA/inicio"));
        assertFalse(navegar("https://www.abogacia.es/acceso"));
        // A link outside the allowed domains is handled by the client and opened in another app.
        assertTrue(navegar("https://example.com/doc.pdf"));
        abreFuera("https://example.com/doc.pdf");
        assertTrue(navegar("mailto:turno@example.com"));
        abreFuera("mailto:turno@example.com");
        // Downloads go outside even when the file comes from the portal's own domain.
        shadowOf(web).getDownloadListener().onDownloadStart("https://siga.redabogacia.org/f.pdf", "", "", "application/pdf", 10);
        abreFuera("https://siga.redabogacia.org/f.pdf");
    }

    @Test
    public void sinAppQueAbraElEnlaceOLaDescargaSoloAvisa() {
        // From here on, an intent that no activity can resolve makes startActivity fail as it
        // would on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The link still counts as handled even though no app opens it.
        assertTrue(navegar("turno://cita/1"));
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://siga.redabogacia.org/1", "", "", "application/pdf", 10);
        assertEquals("Ninguna app puede abrir blob:https://siga.redabogacia.org/1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volverConElBotonOAtrasDevuelveOk() {
        LinearLayout barra = (LinearLayout) ((LinearLayout) ventana.getContentView()).getChildAt(0);
        // The bar's second child is the button that closes the window.
        barra.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, ventana.getResultCode());
        assertTrue(siga.isFinishing());

        // Builds a new activity and replaces siga, ventana and web, so back is checked on a fresh
        // window.
        abrir();
        siga.onBackPressed();
        assertEquals(Activity.RESULT_OK, ventana.getResultCode());
        assertTrue(siga.isFinishing());
    }

    @Test
    public void elCertificadoSeEligeEnElSelectorDelSistema() throws Exception {
        Peticion peticion = new Peticion();
        // Asking for the alias makes the activity start the system chooser.
        shadowOf(web).getWebViewClient().onReceivedClientCertRequest(web, peticion);
        Intent selector = ventana.getNextStartedActivity();
        assertEquals("com.android.keychain.CHOOSER", selector.getAction());

        // El usuario cierra el selector sin elegir.
        IKeyChainAliasCallback.Stub.asInterface(selector.getExtras().getBinder("response")).alias(null);
        // Answering with a null alias stands for the user closing the chooser: the request must be
        // cancelled and the reason shown as a toast.
        assertTrue(peticion.cancelada);
        assertEquals("No se ha elegido ningún certificado", ShadowToast.getTextOfLatestToast());
    }
}
