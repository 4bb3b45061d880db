<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Plugins</h1>
<p id="iMaxPageSize"><c:out value="${requestScope['iMaxPageSize']}"/></p>
<table id="plugins">
  <tr><th>Id</th><th>Key</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="plugin" items="${requestScope['plugins_data']}">
    <tr><td><c:out value="${plugin.id}"/></td><td><c:out value="${plugin.key}"/></td><td><c:out value="${plugin.name}"/></td><td><c:out value="${plugin.description}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
