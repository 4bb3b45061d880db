<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>UninstallPlugin</h1>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<table id="plugins">
  <tr><th>Id</th><th>Key</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="plugin" items="${requestScope['plugins_data']}">
    <tr><td><c:out value="${plugin.id}"/></td><td><c:out value="${plugin.key}"/></td><td><c:out value="${plugin.name}"/></td><td><c:out value="${plugin.description}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/UninstallPlugin.do"/>">
  <label>pluginId <input name="pluginId" value="<c:out value="${param['pluginId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
