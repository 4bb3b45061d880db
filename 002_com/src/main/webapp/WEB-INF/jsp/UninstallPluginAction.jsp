<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>UninstallPlugin</h1>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="plugins_data">plugins_data: <c:out value="${requestScope['plugins_data']}"/></div>
<form method="post" action="<c:url value="/UninstallPlugin.do"/>">
  <label>pluginId <input name="pluginId" value="<c:out value="${param['pluginId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
