<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>PluginConfiguration</h1>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="plugin">plugin: <c:out value="${requestScope['plugin']}"/></div>
<div id="pluginId">pluginId: <c:out value="${requestScope['pluginId']}"/></div>
<div id="pluginRights">pluginRights: <c:out value="${requestScope['pluginRights']}"/></div>
<form method="post" action="<c:url value="/PluginConfiguration.do"/>">
  <label>pluginId <input name="pluginId" value="<c:out value="${param['pluginId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
