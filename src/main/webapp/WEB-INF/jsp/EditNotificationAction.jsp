<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditNotification</h1>
<%@ include file="/WEB-INF/jsp/alNotificationActivityInfo.jspf" %>
<%@ include file="/WEB-INF/jsp/alNotificationRecipientInfo.jspf" %>
<c:set var="n" value="${requestScope['notificationInfo']}"/>
<table id="notificationInfo">
  <tr><th>Id</th><th>Name</th><th>Condition</th><th>Variable</th><th>Value</th><th>Subject</th><th>Template</th><th>Performer</th><th>Not on weekends</th><th>Not on holidays</th></tr>
  <tr><td><c:out value="${n.m_sNotificationDefId}"/></td><td><c:out value="${n.m_sNotificationDefName}"/></td><td><c:out value="${n.m_sNotificationDefConditionType}"/></td><td><c:out value="${n.m_sNotificationDefConditionVarName}"/></td><td><c:out value="${n.m_sNotificationDefConditionVal}"/></td><td><c:out value="${n.m_sNotificationDefSubject}"/></td><td><c:out value="${n.m_sNotificationDefTemplatePath}"/></td><td><c:out value="${n.m_sNotificationDefRecipientPerformer}"/></td><td><c:out value="${n.m_sNotificationDefDontSendOnWeekends}"/></td><td><c:out value="${n.m_sNotificationDefDontSendOnHolidaysAndDaysOff}"/></td></tr>
</table>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<%@ include file="/WEB-INF/jsp/variables.jspf" %>
<div id="session-notificationDefId">notificationDefId: <c:out value="${sessionScope['notificationDefId']}"/></div>
<form method="post" action="<c:url value="/EditNotification.do"/>">
  <label>notificationActivities <input name="notificationActivities" value="<c:out value="${param['notificationActivities']}"/>"/></label>
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <label>notificationRecipients <input name="notificationRecipients" value="<c:out value="${param['notificationRecipients']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
