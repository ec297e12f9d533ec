<html><body><table><tr><th>Número de Abono</th><th>Importe</th></tr>
<tr><td>A-77</td><td>410,00</td></tr></table></body></html>
