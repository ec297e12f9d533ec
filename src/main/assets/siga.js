/*
 * Extractor que SigaSync inyecta antes de cada orden (por eso definirlo otra vez no hace daño).
 * Escrito a partir de lo que SigaSync pide, espera de las páginas de SIGA:
 * - una página de acceso tiene un campo de contraseña;
 * - cada sección es una tabla con una fila de cabecera (celdas th, o td dentro de thead) y un
 *   contador de filas como "1 - 25 de 60" o "1 a 25 de 60" en el mismo documento;
 * - las páginas siguientes se piden con enlaces o botones del paginador ("2", "Siguiente", ">",
 *   "»") y la búsqueda con un botón, input o enlace "Buscar";
 * - SIGA muestra sus páginas dentro de marcos (iframe#mainWorkArea): se recorren los del mismo
 *   origen y se salta el que no deja leerse.
 */
var __siga = (function () {
    function texto(el) {
        return String(el.textContent || el.value || '').replace(/\s+/g, ' ').trim();
    }

    function documentos(w, lista) {
        var d;
        try { d = w.document; d.body; } catch (e) { return lista; }
        if (!d) return lista;
        lista.push(d);
        for (var i = 0; i < w.frames.length; i++) documentos(w.frames[i], lista);
        return lista;
    }

    function celdas(fila) {
        var r = [];
        for (var i = 0; i < fila.cells.length; i++) r.push(texto(fila.cells[i]));
        return r;
    }

    function paginacion(d) {
        var m = /(\d+)\s*(?:-|a)\s*(\d+)\s+de\s+(\d+)/.exec(d.body ? d.body.innerText || d.body.textContent : '');
        return m ? { from: +m[1], to: +m[2], total: +m[3] } : null;
    }

    function tabla(d, clave) {
        var cab = d.querySelectorAll('th, thead td');
        for (var i = 0; i < cab.length; i++) {
            if (texto(cab[i]).indexOf(clave) < 0) continue;
            var fila = cab[i].parentNode, filas = fila.parentNode;
            while (filas && filas.nodeName !== 'TABLE') filas = filas.parentNode;
            var res = { state: 'table', header: celdas(fila), rows: [], loading: d.readyState !== 'complete' };
            for (var j = fila.rowIndex + 1; filas && j < filas.rows.length; j++) {
                var c = celdas(filas.rows[j]);
                if (c.join('') !== '') res.rows.push(c);
            }
            var pag = paginacion(d);
            if (pag) res.pag = pag;
            return res;
        }
        return null;
    }

    // Pulsa el primer enlace o botón, en cualquier marco, cuyo texto esté en la lista.
    function pulsar(textos) {
        var ds = documentos(window, []);
        for (var t = 0; t < textos.length; t++) {
            for (var i = 0; i < ds.length; i++) {
                var els = ds[i].querySelectorAll('a, button, input');
                for (var j = 0; j < els.length; j++) {
                    if (texto(els[j]) === textos[t]) { els[j].click(); return true; }
                }
            }
        }
        return false;
    }

    return {
        extract: function (clave) {
            var ds = documentos(window, []), url = String(location.href), i;
            for (i = 0; i < ds.length; i++) {
                if (ds[i].querySelector('input[type=password]')) return { state: 'login', url: url };
            }
            for (i = 0; i < ds.length; i++) {
                var t = tabla(ds[i], clave);
                if (t) { t.url = url; return t; }
            }
            return { state: 'nodata', url: url };
        },
        next: function (hasta, tam) {
            return pulsar([String(Math.floor(hasta / tam) + 1), 'Siguiente', '>', '»']);
        },
        search: function () {
            return pulsar(['Buscar']);
        }
    };
})();
