<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessEmailNotificaton</h1>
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
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="processPackageId">processPackageId: <c:out value="${requestScope['processPackageId']}"/></div>
<ul id="variables"><c:forEach var="v" items="${requestScope.variables}"><li><c:out value="${v.m_sVariableName}|${v.m_sVariableViewName}|${v.m_sVariableType}"/></li></c:forEach></ul>
<form method="post" action="<c:url value="/ProcessEmailNotificaton.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
