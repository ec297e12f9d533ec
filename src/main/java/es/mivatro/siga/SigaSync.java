/*
 * Drives a WebView through the SIGA portal and then six fixed pages in order, polling an injected
 * extractor script until each page yields a table or a time limit runs out. The portal is checked
 * every 900 ms until its work frame reports loaded or 30 s pass; each section then has its own 30
 * s, following pagination and dropping repeated rows. Tables go into one result object keyed by
 * section id and failures into an error array. Each run ends with one onFinished or
 * onLoginRequired call, and cancel or abortar clears every pending step.
 */
package es.mivatro.siga;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orquestador de la sincronización con SIGA.
 *
 * Recorre las seis secciones una detrás de otra: carga la ruta de cada una, espera
 * a que el extractor (el script js inyectado en la WebView) devuelva la tabla y, si
 * hay más páginas, pide la siguiente hasta haberlas leído todas. Cada orden devuelve
 * un estado ("login", "table", "nodata", ...) que decide el paso siguiente.
 */
public class SigaSync {

    /**
     * All calls arrive on the main thread; onProgress uses "portal" or a section id as its key,
     * and onFinished or onLoginRequired ends a run.
     */
    public interface Listener {
        void onProgress(String clave, String etapa);
        void onFinished(JSONObject resultado, JSONArray errores);
        void onLoginRequired(String motivo);
    }

    static final String BASE = "https://siga.redabogacia.org";
    /**
     * Also loaded by SigaActivity, so the sign-in window and the sync open the same page.
     */
    static final String PORTAL = BASE + "/htdocs/turnoOficioCenso";

    // Identificadores de colegio y de persona que acompañan a las rutas.
    static final String INST = "";
    static final String PERSONA = "";

    // Sección: id (clave del resultado), nombre, ruta (bajo BASE), texto de la
    // cabecera que identifica la tabla y si hay que lanzar la búsqueda.
    static final Seccion[] SECCIONES = {
        new Seccion("calendario", "Calendario de guardias",
                "/SIGA/JGR_PestanaCalendarioGuardias.do?accion=ver&idInstitucionPestanha=" + INST + "&idPersonaPestanha=" + PERSONA,
                "Fecha Inicio", false),
        new Seccion("proximas", "Próximas designaciones",
                "/SIGA/JGR_PestanaProximasDesignas.do?accion=ver&idInstitucionPestanha=" + INST + "&idPersonaPestanha=" + PERSONA,
                "Posición", false),
        new Seccion("designas", "Designaciones",
                "/SIGA/JGR_PestanaDesignas.do?accion=ver&idInstitucionPestanha=" + INST + "&idPersonaPestanha=" + PERSONA,
                "Designación", true),
        new Seccion("asistencias", "Asistencias",
                "/SIGA/JGR_AsistenciasLetrado.do?accion=ver&idInstitucionPestanha=" + INST + "&idPersonaPestanha=" + PERSONA,
                "Fecha Asistencia", true),
        new Seccion("facturacion", "Facturación",
                "/SIGA/JGR_PestanaRetencionesFacturacion.do?idInstitucion=" + INST + "&idPersona=" + PERSONA,
                "Nombre Facturación", false),
        new Seccion("pagos", "Pagos",
                "/SIGA/JGR_AbonosClienteSJCS.do?idInstitucion=" + INST + "&idPersona=" + PERSONA,
                "Número de Abono", false)
    };

    /**
     * All four values are in milliseconds: 240 s for the whole run, a 0.9 s poll period, and 30 s
     * each for the portal and for every section.
     */
    private static final long LIMITE_TOTAL = 240_000;
    private static final long INTERVALO = 900;
    private static final long LIMITE_PORTAL = 30_000;
    private static final long LIMITE_SECCION = 30_000;

    /**
     * Main-looper handler: every delayed step runs here, and evaluateJavascript callbacks also
     * come back on the main thread, so state changes happen on one thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final WebView web;
    private final String js;
    private final Listener listener;

    /**
     * Advanced by siguienteSeccion; it reaches SECCIONES.length after the last section, which
     * abortar reports as "portal".
     */
    private int indice = -1;       // -1: todavía en el portal
    /**
     * Checked at the top of comprobarPortal, siguienteSeccion and sondear, so a step queued before
     * cancel or abortar does nothing.
     */
    private boolean activo;
    /**
     * Both are made anew by start, so a second run on the same instance begins empty.
     */
    private JSONObject resultado = new JSONObject();
    private JSONArray errores = new JSONArray();

    // estado de la sección en curso
    private JSONArray cabecera;
    private JSONArray filas;
    /**
     * contains is a linear search, so the cost of dropping duplicates grows with the square of the
     * row count in a section.
     */
    private final List<String> vistos = new ArrayList<>(); // huella JSON de filas ya volcadas
    /**
     * First row number expected once the next page has been requested; sondear keeps waiting while
     * the table's pag.from differs from it.
     */
    private int paginaDesde;
    /**
     * Polls spent waiting for that page; after more than 20, about 19 s at 900 ms, the section is
     * saved as incomplete.
     */
    private int intentosPagina;
    private boolean esperandoPagina;
    private boolean buscado;
    private boolean fichaVista;
    /**
     * Start of the current wait, reset by start and for every section, and compared with
     * LIMITE_PORTAL or LIMITE_SECCION.
     */
    private long inicio;

    public SigaSync(WebView web, String js, Listener listener) {
        this.web = web;
        this.js = js;
        this.listener = listener;
    }

    public boolean isActivo() {
        return activo;
    }

    /**
     * True only while the portal is being checked, before the first section has been loaded.
     */
    public boolean enPortal() {
        return activo && indice < 0;
    }

    /** Aborta la ejecución en curso y notifica al Listener con el motivo. */
    public void abortar(String motivo, boolean necesitaLogin) {
        // Repeated or late calls, including the global timer after a normal finish, are ignored
        // because activo is already false.
        if (!activo) return;
        activo = false;
        // A null token removes every pending runnable, the global limiteTotal timer included.
        h.removeCallbacksAndMessages(null);
        web.stopLoading();
        if (necesitaLogin) {
            listener.onLoginRequired(motivo);
        } else {
            try {
                JSONObject e = new JSONObject();
                // Blames the section being read, or the portal while indice is -1 or past the end.
                e.put("seccion", indice >= 0 && indice < SECCIONES.length ? SECCIONES[indice].id : "portal");
                e.put("nombre", indice >= 0 && indice < SECCIONES.length ? SECCIONES[indice].nombre : "SIGA");
                e.put("mensaje", motivo);
                errores.put(e);
            } catch (Exception ignore) {}
            // Whatever was gathered before the failure is still delivered along with the error.
            listener.onFinished(resultado, errores);
        }
    }

    public void start() {
        if (activo) return;
        activo = true;
        indice = -1;
        resultado = new JSONObject();
        errores = new JSONArray();
        fichaVista = false;
        // The global timeout is armed before loading and is removed only by a normal finish or by
        // clearing all callbacks.
        h.postDelayed(limiteTotal, LIMITE_TOTAL);
        listener.onProgress("portal", "Abriendo SIGA…");
        web.loadUrl(PORTAL);
        inicio = System.currentTimeMillis();
        // First portal check 2.5 s after the load is requested; later checks follow every
        // INTERVALO.
        h.postDelayed(this::comprobarPortal, 2500);
    }

    /**
     * Stops silently: unlike abortar, it neither stops the page load nor calls the Listener.
     */
    public void cancel() {
        activo = false;
        h.removeCallbacksAndMessages(null);
    }

    /**
     * 4 minutes matches LIMITE_TOTAL of 240,000 ms.
     */
    private final Runnable limiteTotal = () ->
            abortar("SIGA no ha terminado de responder en 4 minutos", false);

    private void comprobarPortal() {
        if (!activo) return;
        // Here only the login state matters; any other state keeps polling until the frame check
        // or the time limit moves the run on.
        evaluar("__siga.extract('###')", res -> {
            String estado = res.optString("state");
            if ("login".equals(estado)) { terminarPorLogin(); return; }
            // estadoFicha answers asynchronously, so the value read here comes from the previous
            // poll, and a loaded frame is acted on one poll later.
            if (estadoFicha()) {
                siguienteSeccion();
            } else if (System.currentTimeMillis() - inicio > LIMITE_PORTAL) {
                // Pasado el límite se sigue aunque no se haya visto la ficha.
                siguienteSeccion();
            } else {
                h.postDelayed(this::comprobarPortal, INTERVALO);
            }
        });
    }

    // Pide al motor el estado de la ficha; devuelve el último valor recibido.
    private boolean estadoFicha() {
        // True only when the iframe with id mainWorkArea has finished loading and its address
        // contains SIGA; if touching the frame throws, for example across origins, the result is
        // false.
        web.evaluateJavascript("(function(){try{var f=document.querySelector('iframe#mainWorkArea');return !!(f&&f.contentWindow&&f.contentWindow.document&&f.contentWindow.document.readyState==='complete'&&/SIGA/.test(f.contentWindow.location.href));}catch(e){return false;}})()",
                v -> fichaVista = "true".equals(v));
        return fichaVista;
    }

    private void siguienteSeccion() {
        if (!activo) return;
        // Starting from -1, the first call moves to section 0.
        indice++;
        if (indice >= SECCIONES.length) {
            // Past the last section: stop, cancel the global timer and stamp the whole result with
            // the finish time in milliseconds.
            activo = false;
            h.removeCallbacks(limiteTotal);
            try { resultado.put("_actualizado", System.currentTimeMillis()); } catch (Exception ignore) {}
            listener.onFinished(resultado, errores);
            return;
        }
        Seccion s = SECCIONES[indice];
        listener.onProgress(s.id, "Leyendo " + s.nombre + "…");
        // Per-section state is reset before loading, so rows and pagination never carry over
        // between sections.
        filas = new JSONArray();
        cabecera = null;
        vistos.clear();
        buscado = false;
        esperandoPagina = false;
        intentosPagina = 0;
        inicio = System.currentTimeMillis();
        // The timestamp parameter makes every requested URL different from the previous one.
        web.loadUrl(BASE + s.ruta + "&granotmp=" + System.currentTimeMillis());
        h.postDelayed(this::sondear, 1500);
    }

    private void sondear() {
        if (!activo) return;
        Seccion s = SECCIONES[indice];
        // The section's time counts from its own load and includes any time spent paging.
        if (System.currentTimeMillis() - inicio > LIMITE_SECCION) {
            // Información parcial mejor que nada: queda marcada como incompleta.
            if (cabecera != null) guardarSeccion(s, "incompleta");
            else error(s, "SIGA no ha mostrado la tabla a tiempo");
            siguienteSeccion();
            return;
        }
        // The section's header text is passed quoted so the extractor can pick the matching table.
        evaluar("__siga.extract(" + JSONObject.quote(s.clave) + ")", res -> {
            String estado = res.optString("state");
            if ("login".equals(estado)) { terminarPorLogin(); return; }
            if ("table".equals(estado)) {
                JSONObject pag = res.optJSONObject("pag");
                // Without pagination data, the page is taken to start at row 1.
                int desde = pag != null ? pag.optInt("from", 1) : 1;
                // tras pedir la siguiente página hay que esperar a que cambie la
                // respuesta antes de volver a leer (si no se lee dos veces la misma)
                if (esperandoPagina && desde != paginaDesde) {
                    if (++intentosPagina > 20) {
                        guardarSeccion(s, "incompleta");
                        siguienteSeccion();
                    } else h.postDelayed(this::sondear, INTERVALO);
                    return;
                }
                JSONArray filasLeidas = res.optJSONArray("rows");
                // A table that is still loading with no rows is polled again; once rows appear,
                // they are taken even if loading is still flagged.
                if (res.optBoolean("loading") && (filasLeidas == null || filasLeidas.length() == 0)) {
                    h.postDelayed(this::sondear, INTERVALO);
                    return;
                }
                esperandoPagina = false;
                // The header is replaced on every read, so the saved header is the one from the
                // last page read.
                cabecera = res.optJSONArray("header");
                for (int i = 0; filasLeidas != null && i < filasLeidas.length(); i++) {
                    // Example: if one read returns rows A,B and the next returns A,B,C, only C is
                    // added.
                    String huella = filasLeidas.optJSONArray(i).toString();
                    if (!vistos.contains(huella)) {
                        vistos.add(huella);
                        filas.put(filasLeidas.optJSONArray(i));
                    }
                }
                // hay más páginas: se pide la siguiente a partir de la última fila leída
                if (pag != null && pag.optInt("to") < pag.optInt("total")) {
                    // Example: from 1, to 25, total 60 gives tam 25 and asks for the page after
                    // row 25; paginaDesde becomes 26, and polling waits until the table shows from
                    // 26.
                    int hasta = pag.optInt("to");
                    // Math.max keeps the page size at least 1 if to is smaller than from.
                    int tam = Math.max(1, hasta - pag.optInt("from") + 1);
                    listener.onProgress(s.id, "Leyendo " + s.nombre + " (" + hasta + " de " + pag.optInt("total") + ")…");
                    evaluarRaw("__siga.next(" + hasta + "," + tam + ")", v -> {
                        // Only the literal true counts as a successful request for the next page;
                        // anything else, including null from a script error, ends the section as
                        // incomplete.
                        if ("true".equals(v)) {
                            esperandoPagina = true;
                            paginaDesde = hasta + 1;
                            intentosPagina = 0;
                            h.postDelayed(this::sondear, 1500);
                        } else {
                            guardarSeccion(s, "incompleta");
                            siguienteSeccion();
                        }
                    });
                    return;
                }
                guardarSeccion(s, "ok");
                siguienteSeccion();
                return;
            }
            // sin tabla todavía: en las secciones que lo piden se lanza la
            // búsqueda una sola vez
            if ("nodata".equals(estado) && s.buscar && !buscado) {
                buscado = true;
                // Whatever the search returns, polling resumes 2 s later.
                evaluarRaw("__siga.search()", v -> h.postDelayed(this::sondear, 2000));
                return;
            }
            // Any other state, including nodata after the single search, is polled again until the
            // section's time limit.
            h.postDelayed(this::sondear, INTERVALO);
        });
    }

    /**
     * Stores the section under its id, replacing any earlier entry; a state other than ok also
     * records an error with the row count.
     */
    private void guardarSeccion(Seccion s, String estado) {
        try {
            JSONObject o = new JSONObject();
            o.put("header", cabecera == null ? new JSONArray() : cabecera);
            o.put("rows", filas);
            o.put("estado", estado);
            o.put("actualizado", System.currentTimeMillis());
            resultado.put(s.id, o);
            if (!"ok".equals(estado)) error(s, "Lectura incompleta (" + filas.length() + " filas)");
        } catch (Exception ignore) {}
    }

    private void error(Seccion s, String msg) {
        try {
            JSONObject e = new JSONObject();
            e.put("seccion", s.id);
            e.put("nombre", s.nombre);
            e.put("mensaje", msg);
            errores.put(e);
        } catch (Exception ignore) {}
    }

    /**
     * Unlike abortar, it does not stop the page load, and nothing is added to errores; a late
     * reply after the run has ended is ignored.
     */
    private void terminarPorLogin() {
        if (!activo) return;
        activo = false;
        h.removeCallbacksAndMessages(null);
        listener.onLoginRequired("La sesión de SIGA no está abierta");
    }

    // Evalúan la expresión tras inyectar el extractor; un error de JS da null.
    interface JsonCallback { void on(JSONObject resultado); }
    interface RawCallback { void on(String resultado); }

    /**
     * A null or unparsable reply becomes an empty object, so callers see an empty state and fall
     * through to polling again.
     */
    private void evaluar(String expr, JsonCallback cb) {
        evaluarRaw(expr, v -> {
            JSONObject o;
            try { o = (v == null || "null".equals(v)) ? new JSONObject() : new JSONObject(v); }
            catch (Exception e) { o = new JSONObject(); }
            cb.on(o);
        });
    }

    private void evaluarRaw(String expr, RawCallback cb) {
        // The whole extractor source is sent and run before expr on every call; evaluateJavascript
        // passes the result as JSON text, so objects arrive as JSON and booleans as true or false.
        web.evaluateJavascript(js + "\n;(function(){try{return " + expr + ";}catch(e){return null;}})()", cb::on);
    }

    /**
     * Fixed description of one section; clave is the header text that identifies its table, and
     * buscar allows one search.
     */
    static class Seccion {
        final String id, nombre, ruta, clave;
        final boolean buscar;
        Seccion(String id, String nombre, String ruta, String clave, boolean buscar) {
            this.id = id;
            this.nombre = nombre;
            this.ruta = ruta;
            this.clave = clave;
            this.buscar = buscar;
        }
    }
}
