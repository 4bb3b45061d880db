<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Appearance settings</h1>
<form id="viewSettings">
  <label>Language <input name="language"/></label>
  <label>Page size <input name="pageSize"/></label>
  <label>Skin <input name="template"/></label>
  <label>Compact skin <input name="compactTemplate"/></label>
  <label>Default view <select name="defaultView" id="defaultViews"></select></label>
  <label>Notifications <input name="notifs"/></label>
  <label>E-mails <input name="emails"/></label>
  <label>Task avatar <input name="taskAvatar"/></label>
  <label>View avatar <input name="viewAvatar"/></label>
  <input type="submit"/>
</form>
<div id="result"></div>
<script>
var api = '<c:url value="/api/user/settings/"/>', form = document.getElementById('viewSettings');
fetch(api + 'default-views').then(function (r) { return r.json(); }).then(function (views) {
  views.forEach(function (v) { form.defaultView.add(new Option(v.name, v.viewId)); });
  return fetch(api + 'appearance').then(function (r) { return r.json(); });
}).then(function (s) {
  ['pageSize', 'template', 'compactTemplate', 'defaultView', 'notifs', 'emails', 'taskAvatar', 'viewAvatar']
    .forEach(function (n) { form[n].value = s[n] || ''; });
  form.language.value = s.laguage || '';
});
form.onsubmit = function (e) {
  e.preventDefault();
  var body = {};
  Array.prototype.forEach.call(form.elements, function (el) { if (el.name) body[el.name] = el.value; });
  fetch(api + 'appearance', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) })
    .then(function (r) { return r.json(); })
    .then(function (r) { document.getElementById('result').textContent = r.success ? 'Saved' : r.message; });
};
</script>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
