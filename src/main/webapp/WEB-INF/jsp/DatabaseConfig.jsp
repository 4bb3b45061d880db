<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Database</h1>
<p>The program runs on its bundled database. Keep it, or give the connection of a database server: it is tested, written to config/db.properties and used from the next start.</p>
<button id="keepEmbedded" type="button">Keep the bundled database</button>
<form id="standaloneForm">
  <label>Type <select name="type"><option>PostgreSQL</option><option>MSSQL</option><option>Oracle</option><option>DB2</option><option>DB2AS400</option></select></label>
  <label>Host <input name="host" value="localhost"/></label>
  <label>Port <input name="port" value="5432"/></label>
  <label>Database <input name="name"/></label>
  <label>User <input name="username"/></label>
  <label>Password <input name="password" type="password"/></label>
  <input type="submit" value="Test and save"/>
</form>
<div id="databaseResult"></div>
<script>
document.getElementById('keepEmbedded').onclick = function () {
  fetch('<c:url value="/api/init/database/embedded"/>', {method: 'POST'})
    .then(function () { window.location = '<c:url value="/Login.do"/>'; });
};
document.getElementById('standaloneForm').onsubmit = function (event) {
  event.preventDefault();
  var connection = Object.fromEntries(new FormData(this));
  connection.port = Number(connection.port);
  fetch('<c:url value="/api/init/database/standalone"/>', {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(connection)})
    .then(function (response) { return response.json(); })
    .then(function (result) {
      document.getElementById('databaseResult').textContent = !result.success ? 'The connection failed.'
        : result.restarting ? 'Saved; the program restarts.' : 'Saved; the server is used from the next start.';
    });
};
</script>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
