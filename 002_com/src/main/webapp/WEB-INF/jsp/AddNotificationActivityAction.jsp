<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddNotificationActivity</h1>
<table id="alNotificationActivityInfo">
  <tr><th>Id</th><th>Activity</th><th>Name</th></tr>
  <c:forEach var="a" items="${requestScope['alNotificationActivityInfo']}">
    <tr><td><c:out value="${a.m_sNotificationProcActDefId}"/></td><td><c:out value="${a.m_sNotificationActivityId}"/></td><td><c:out value="${a.m_sNotificationActivityName}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/AddNotificationActivity.do"/>">
  <label>activity <input name="activity" value="<c:out value="${param['activity']}"/>"/></label>
  <label>id <input name="id" value="<c:out value="${param['id']}"/>"/></label>
  <label>procDefId <input name="procDefId" value="<c:out value="${param['procDefId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
