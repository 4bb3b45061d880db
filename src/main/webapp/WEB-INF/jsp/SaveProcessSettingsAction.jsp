<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SaveProcessSettings</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/SaveProcessSettings.do"/>">
  <label>acceptTaskWithPassword <input name="acceptTaskWithPassword" value="<c:out value="${param['acceptTaskWithPassword']}"/>"/></label>
  <label>allowMobile <input name="allowMobile" value="<c:out value="${param['allowMobile']}"/>"/></label>
  <label>futureTasks <input name="futureTasks" value="<c:out value="${param['futureTasks']}"/>"/></label>
  <label>icon <input name="icon" value="<c:out value="${param['icon']}"/>"/></label>
  <label>iconColor <input name="iconColor" value="<c:out value="${param['iconColor']}"/>"/></label>
  <label>notifs <input name="notifs" value="<c:out value="${param['notifs']}"/>"/></label>
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processAbbreviation <input name="processAbbreviation" value="<c:out value="${param['processAbbreviation']}"/>"/></label>
  <label>showDescriptionPanel <input name="showDescriptionPanel" value="<c:out value="${param['showDescriptionPanel']}"/>"/></label>
  <label>showDocumentsPanel <input name="showDocumentsPanel" value="<c:out value="${param['showDocumentsPanel']}"/>"/></label>
  <label>showHistoryPanel <input name="showHistoryPanel" value="<c:out value="${param['showHistoryPanel']}"/>"/></label>
  <label>showInfoPanel <input name="showInfoPanel" value="<c:out value="${param['showInfoPanel']}"/>"/></label>
  <label>showMapPanel <input name="showMapPanel" value="<c:out value="${param['showMapPanel']}"/>"/></label>
  <label>taskName <input name="taskName" value="<c:out value="${param['taskName']}"/>"/></label>
  <label>taskProcess <input name="taskProcess" value="<c:out value="${param['taskProcess']}"/>"/></label>
  <label>taskTabSettingsVisability <input name="taskTabSettingsVisability" value="<c:out value="${param['taskTabSettingsVisability']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
