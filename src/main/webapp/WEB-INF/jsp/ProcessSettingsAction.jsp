<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessSettings</h1>
<div id="colors">colors: <c:out value="${requestScope['colors']}"/></div>
<div id="icons">icons: <c:out value="${requestScope['icons']}"/></div>
<div id="mobilePluginInstalled">mobilePluginInstalled: <c:out value="${requestScope['mobilePluginInstalled']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<ul id="processSettingsForm"><c:forEach var="f" items="acceptTaskWithPassword,showDocumentsPanel,showInfoPanel,showDescriptionPanel,showHistoryPanel,showMapPanel,notifs,futureTasks,icon,iconColor,processAbbreviation,manageTaskVisability,allowMobile"><li><c:out value="${f}"/>=<c:out value="${requestScope.processSettingsForm[f]}"/></li></c:forEach></ul>
<form method="post" action="<c:url value="/ProcessSettings.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
