<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>PluginConfiguration</h1>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<c:set var="p" value="${requestScope['plugin']}"/>
<table id="plugin">
  <tr><th>Id</th><th>Key</th><th>Name</th><th>Description</th></tr>
  <tr><td><c:out value="${p.id}"/></td><td><c:out value="${p.key}"/></td><td><c:out value="${p.name}"/></td><td><c:out value="${p.description}"/></td></tr>
</table>
<div id="pluginId">pluginId: <c:out value="${requestScope['pluginId']}"/></div>
<table id="pluginRights">
  <tr><th>User or group</th><th>Group</th></tr>
  <c:forEach var="r" items="${requestScope['pluginRights']}">
    <tr><td><c:out value="${r.resource}"/></td><td><c:out value="${r.group}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/PluginConfiguration.do"/>">
  <label>pluginId <input name="pluginId" value="<c:out value="${param['pluginId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
