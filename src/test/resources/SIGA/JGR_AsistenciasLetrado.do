<html><body><table><tr><th>Fecha Asistencia</th><th>Centro</th></tr>
<tr><td>05/12/2026</td><td>Comisaría Centro</td></tr></table></body></html>
