<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteNotification</h1>
<div id="activities">activities: <c:out value="${requestScope['activities']}"/></div>
<div id="alNotificationInfo">alNotificationInfo: <c:out value="${requestScope['alNotificationInfo']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="variables">variables: <c:out value="${requestScope['variables']}"/></div>
<form method="post" action="<c:url value="/DeleteNotification.do"/>">
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
