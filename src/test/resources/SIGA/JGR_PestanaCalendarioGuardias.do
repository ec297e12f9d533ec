<html><body><table><tr><th>Fecha Inicio</th><th>Guardia</th></tr>
<tr><td>01/12/2026</td><td>Penal</td></tr></table></body></html>
