<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1 id="dashboard">Dashboard</h1>
<ul id="gadgets"></ul>
<script>
var api = '<c:url value="/api/dashboards/"/>', gadgetPage = '<c:url value="/Gadgets.do"/>';
fetch(api + 'primary').then(function (r) { return r.json(); }).then(function (primary) {
  document.getElementById('dashboard').textContent = primary.name;
  return fetch(api + encodeURIComponent(primary.id)).then(function (r) { return r.json(); });
}).then(function (dashboard) {
  dashboard.gadgets.forEach(function (g) {
    var li = document.createElement('li'), a = document.createElement('a');
    a.textContent = g.name; a.href = gadgetPage + '?gadget=' + encodeURIComponent(g.id);
    li.appendChild(a); document.getElementById('gadgets').appendChild(li);
  });
});
</script>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
