<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<ul class="gadget-last-activity"></ul>
<script>
(function (list) {
  var box = list.closest('.gadget'), gadget = JSON.parse(box.querySelector('.gadget-data').getAttribute('data-gadget') || '{}');
  var props = gadget.properties || {};
  function row(text, href) {
    var li = document.createElement('li'), a = document.createElement(href ? 'a' : 'span');
    a.textContent = text; if (href && !/^\s*javascript:/i.test(href)) { a.href = href; } li.appendChild(a); list.appendChild(li);
  }
  fetch('api/lastActivity/audits').then(function (r) { return r.json(); })
    .then(function (audits) { audits.forEach(function (a) { row(a.name + ' ' + new Date(a.date).toLocaleString()); }); });
})(document.currentScript.previousElementSibling);
</script>
