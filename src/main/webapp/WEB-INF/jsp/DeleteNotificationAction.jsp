<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteNotification</h1>
<%@ include file="/WEB-INF/jsp/activities.jspf" %>
<%@ include file="/WEB-INF/jsp/alNotificationInfo.jspf" %>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<%@ include file="/WEB-INF/jsp/variables.jspf" %>
<form method="post" action="<c:url value="/DeleteNotification.do"/>">
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
