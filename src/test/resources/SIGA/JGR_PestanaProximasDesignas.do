<html><body><table><thead><tr><td>Posición</td><td>Turno</td></tr></thead>
<tr><td>1</td><td> Penal
  general </td></tr><tr><td> </td><td>&nbsp;</td></tr><tr><td>2</td><td>Civil</td></tr></table>
<p>1 - 2 de 4</p><a href="pagina2">2</a></body></html>
