<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteNotificationActivity</h1>
<table id="alNotificationActivityInfo">
  <tr><th>Id</th><th>Activity</th><th>Name</th></tr>
  <c:forEach var="a" items="${requestScope['alNotificationActivityInfo']}">
    <tr><td><c:out value="${a.m_sNotificationProcActDefId}"/></td><td><c:out value="${a.m_sNotificationActivityId}"/></td><td><c:out value="${a.m_sNotificationActivityName}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/DeleteNotificationActivity.do"/>">
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <label>notificationProcActDefId <input name="notificationProcActDefId" value="<c:out value="${param['notificationProcActDefId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
