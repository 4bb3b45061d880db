<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>TaskSettings</h1>
<div id="mobilePluginInstalled">mobilePluginInstalled: <c:out value="${requestScope['mobilePluginInstalled']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<ul id="processSettingsForm"><c:forEach var="f" items="acceptTaskWithPassword,showDocumentsPanel,showInfoPanel,showDescriptionPanel,showHistoryPanel,showMapPanel,notifs,futureTasks,icon,iconColor,processAbbreviation,manageTaskVisability,allowMobile"><li><c:out value="${f}"/>=<c:out value="${requestScope.processSettingsForm[f]}"/></li></c:forEach></ul>
<div id="taskName">taskName: <c:out value="${requestScope['taskName']}"/></div>
<form method="post" action="<c:url value="/TaskSettings.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>taskName <input name="taskName" value="<c:out value="${param['taskName']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
