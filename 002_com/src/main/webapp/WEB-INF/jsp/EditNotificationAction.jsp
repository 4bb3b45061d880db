<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditNotification</h1>
<table id="alNotificationActivityInfo">
  <tr><th>Id</th><th>Activity</th><th>Name</th></tr>
  <c:forEach var="a" items="${requestScope['alNotificationActivityInfo']}">
    <tr><td><c:out value="${a.m_sNotificationProcActDefId}"/></td><td><c:out value="${a.m_sNotificationActivityId}"/></td><td><c:out value="${a.m_sNotificationActivityName}"/></td></tr>
  </c:forEach>
</table>
<table id="alNotificationRecipientInfo">
  <tr><th>Id</th><th>Type</th><th>Recipient</th><th>Excluded</th></tr>
  <c:forEach var="r" items="${requestScope['alNotificationRecipientInfo']}">
    <tr><td><c:out value="${r.m_sNotificationRecipientId}"/></td><td><c:out value="${r.m_sNotificationRecipientType}"/></td><td><c:out value="${r.m_sNotificationRecipient}"/></td><td><c:out value="${r.m_sNotificationRecipientExcluded}"/></td></tr>
  </c:forEach>
</table>
<c:set var="n" value="${requestScope['notificationInfo']}"/>
<table id="notificationInfo">
  <tr><th>Id</th><th>Name</th><th>Condition</th><th>Variable</th><th>Value</th><th>Subject</th><th>Template</th><th>Performer</th><th>Not on weekends</th><th>Not on holidays</th></tr>
  <tr><td><c:out value="${n.m_sNotificationDefId}"/></td><td><c:out value="${n.m_sNotificationDefName}"/></td><td><c:out value="${n.m_sNotificationDefConditionType}"/></td><td><c:out value="${n.m_sNotificationDefConditionVarName}"/></td><td><c:out value="${n.m_sNotificationDefConditionVal}"/></td><td><c:out value="${n.m_sNotificationDefSubject}"/></td><td><c:out value="${n.m_sNotificationDefTemplatePath}"/></td><td><c:out value="${n.m_sNotificationDefRecipientPerformer}"/></td><td><c:out value="${n.m_sNotificationDefDontSendOnWeekends}"/></td><td><c:out value="${n.m_sNotificationDefDontSendOnHolidaysAndDaysOff}"/></td></tr>
</table>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<table id="variables">
  <tr><th>Name</th><th>View name</th><th>Type</th></tr>
  <c:forEach var="v" items="${requestScope['variables']}">
    <tr><td><c:out value="${v.m_sVariableName}"/></td><td><c:out value="${v.m_sVariableViewName}"/></td><td><c:out value="${v.m_sVariableType}"/></td></tr>
  </c:forEach>
</table>
<div id="session-notificationDefId">notificationDefId: <c:out value="${sessionScope['notificationDefId']}"/></div>
<form method="post" action="<c:url value="/EditNotification.do"/>">
  <label>notificationActivities <input name="notificationActivities" value="<c:out value="${param['notificationActivities']}"/>"/></label>
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <label>notificationRecipients <input name="notificationRecipients" value="<c:out value="${param['notificationRecipients']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
