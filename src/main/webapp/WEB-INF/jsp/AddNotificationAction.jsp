<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddNotification</h1>
<%@ include file="/WEB-INF/jsp/activities.jspf" %>
<%@ include file="/WEB-INF/jsp/alNotificationInfo.jspf" %>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<%@ include file="/WEB-INF/jsp/variables.jspf" %>
<form method="post" action="<c:url value="/AddNotification.do"/>">
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
