<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeletePluginRight</h1>
<div id="pluginId">pluginId: <c:out value="${requestScope['pluginId']}"/></div>
<form method="post" action="<c:url value="/DeletePluginRight.do"/>">
  <label>group <input name="group" value="<c:out value="${param['group']}"/>"/></label>
  <label>pluginId <input name="pluginId" value="<c:out value="${param['pluginId']}"/>"/></label>
  <label>resource <input name="resource" value="<c:out value="${param['resource']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
