<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeNotification</h1>
<table id="activities">
  <tr><th>Id</th><th>Name</th></tr>
  <c:forEach var="a" items="${requestScope['activities']}">
    <tr><td><c:out value="${a[0]}"/></td><td><c:out value="${a[1]}"/></td></tr>
  </c:forEach>
</table>
<table id="alNotificationInfo">
  <tr><th>Id</th><th>Name</th><th>Condition</th><th>Variable</th><th>Value</th><th>Subject</th><th>Template</th><th>Recipients</th><th>Activities</th><th>Performer</th><th>Not on weekends</th><th>Not on holidays</th></tr>
  <c:forEach var="n" items="${requestScope['alNotificationInfo']}">
    <tr><td><c:out value="${n.m_sNotificationDefId}"/></td><td><c:out value="${n.m_sNotificationDefName}"/></td><td><c:out value="${n.m_sNotificationDefConditionType}"/></td><td><c:out value="${n.m_sNotificationDefConditionVarName}"/></td><td><c:out value="${n.m_sNotificationDefConditionVal}"/></td><td><c:out value="${n.m_sNotificationDefSubject}"/></td><td><c:out value="${n.m_sNotificationDefTemplatePath}"/></td><td><c:out value="${n.m_sNotificationDefRecipients}"/></td><td><c:out value="${n.m_sNotificationDefActivityDefIds}"/></td><td><c:out value="${n.m_sNotificationDefRecipientPerformer}"/></td><td><c:out value="${n.m_sNotificationDefDontSendOnWeekends}"/></td><td><c:out value="${n.m_sNotificationDefDontSendOnHolidaysAndDaysOff}"/></td></tr>
  </c:forEach>
</table>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<table id="variables">
  <tr><th>Name</th><th>View name</th><th>Type</th></tr>
  <c:forEach var="v" items="${requestScope['variables']}">
    <tr><td><c:out value="${v.m_sVariableName}"/></td><td><c:out value="${v.m_sVariableViewName}"/></td><td><c:out value="${v.m_sVariableType}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
