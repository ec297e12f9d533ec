/*
 * WebViewClient for SIGA's client-certificate requests. In the sign-in window the user picks a
 * certificate in the system chooser and the page proceeds with it; in the unattended sync the
 * request is refused. Every notice reaches the caller's Aviso on the main thread.
 */
package es.mivatro.siga;

import android.app.Activity;
import android.security.KeyChain;
import android.webkit.ClientCertRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Certificado digital del abogado para las páginas de SIGA que lo piden. */
public class Certificado {

    /** Recibe el motivo por el que no se ha podido usar el certificado. */
    public interface Aviso {
        void on(String motivo);
    }

    /**
     * interactivo: el usuario está delante (SigaActivity) y puede elegir el certificado; si no
     * (la sincronización), la petición se rechaza.
     */
    static class Cliente extends WebViewClient {
        private final Activity actividad;
        private final boolean interactivo;
        private final Aviso aviso;

        Cliente(Activity actividad, boolean interactivo, Aviso aviso) {
            this.actividad = actividad;
            this.interactivo = interactivo;
            this.aviso = aviso;
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest req) {
            if (!interactivo) {
                req.cancel();
                avisar("SIGA pide el certificado digital: inicia sesión en SIGA");
                return;
            }
            // El selector del sistema responde fuera del hilo principal.
            KeyChain.choosePrivateKeyAlias(actividad, alias -> {
                if (alias == null) {
                    req.cancel();
                    avisar("No se ha elegido ningún certificado");
                    return;
                }
                // KeyChain no se puede leer desde el hilo principal.
                new Thread(() -> {
                    try {
                        PrivateKey clave = KeyChain.getPrivateKey(actividad, alias);
                        X509Certificate[] cadena = KeyChain.getCertificateChain(actividad, alias);
                        req.proceed(clave, cadena);
                    } catch (Exception e) {
                        req.cancel();
                        avisar("No se ha podido usar el certificado: " + e.getMessage());
                    }
                }).start();
            }, req.getKeyTypes(), req.getPrincipals(), req.getHost(), req.getPort(), null);
        }

        private void avisar(String motivo) {
            actividad.runOnUiThread(() -> aviso.on(motivo));
        }
    }
}
