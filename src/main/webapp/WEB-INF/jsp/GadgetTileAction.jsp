<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<ul class="gadget-tile"></ul>
<script>
(function (list) {
  var box = list.closest('.gadget'), gadget = JSON.parse(box.querySelector('.gadget-data').getAttribute('data-gadget') || '{}');
  var props = gadget.properties || {};
  function row(text, href) {
    var li = document.createElement('li'), a = document.createElement(href ? 'a' : 'span');
    a.textContent = text; if (href && !/^\s*javascript:/i.test(href)) { a.href = href; } li.appendChild(a); list.appendChild(li);
  }
  fetch('api/favourites/gadget/tile?id=' + encodeURIComponent(gadget.id)).then(function (r) { return r.json(); })
    .then(function (tile) { row(tile.name + (tile.count != null ? ' (' + tile.count + ')' : ''), tile.action); });
})(document.currentScript.previousElementSibling);
</script>
