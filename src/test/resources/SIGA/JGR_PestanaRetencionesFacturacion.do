<html><body><table><tr><th>Nombre Facturación</th><th>Importe</th></tr>
<tr><td>Noviembre 2026</td><td>410,00</td></tr></table></body></html>
