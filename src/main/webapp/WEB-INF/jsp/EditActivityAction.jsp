<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditActivity</h1>
<c:set var="a" value="${requestScope['activity']}"/>
<table id="activity">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Performer</th></tr>
  <tr><td><c:out value="${a.m_sVariableName}"/></td><td><c:out value="${a.m_sVariableViewName}"/></td><td><c:out value="${a.SDescription}"/></td><td><c:out value="${a.SPerformer}"/></td></tr>
</table>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<c:set var="f" value="${requestScope['emailNotificationForm']}"/>
<table id="emailNotificationForm">
  <tr><th>Template on create</th><th>Template on close</th><th>Template on deadline</th><th>All on create</th><th>All on close</th><th>All on deadline</th></tr>
  <tr><td><c:out value="${f.templatePathCreate}"/></td><td><c:out value="${f.templatePathClose}"/></td><td><c:out value="${f.templatePathDeadline}"/></td><td><c:out value="${f.allParticipantNotificationCreate}"/></td><td><c:out value="${f.allParticipantNotificationClose}"/></td><td><c:out value="${f.allParticipantNotificationDeadline}"/></td></tr>
</table>
<div id="imageName">imageName: <c:out value="${requestScope['imageName']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<table id="userEmailNotification">
  <tr><th>Id</th><th>User</th><th>Task</th><th>Notification</th></tr>
  <c:forEach var="n" items="${requestScope['userEmailNotification']}">
    <tr><td><c:out value="${n.id}"/></td><td><c:out value="${n.SUserName}"/></td><td><c:out value="${n.STaskName}"/></td><td><c:out value="${n.SNotificationType}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/EditActivity.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
