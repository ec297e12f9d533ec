<html><body><form><input type="button" value="Buscar" onclick="location.href='busqueda'"></form></body></html>
