<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeletePosition</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="session-clearedOrganizationalUnits">clearedOrganizationalUnits: <c:out value="${sessionScope['clearedOrganizationalUnits']}"/></div>
<div id="session-clearedPositions">clearedPositions: <c:out value="${sessionScope['clearedPositions']}"/></div>
<form method="post" action="<c:url value="/DeletePosition.do"/>">
  <label>positionId <input name="positionId" value="<c:out value="${param['positionId']}"/>"/></label>
  <label>showClearedData <input name="showClearedData" value="<c:out value="${param['showClearedData']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
