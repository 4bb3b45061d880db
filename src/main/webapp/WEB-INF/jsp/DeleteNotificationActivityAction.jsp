<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteNotificationActivity</h1>
<%@ include file="/WEB-INF/jsp/alNotificationActivityInfo.jspf" %>
<form method="post" action="<c:url value="/DeleteNotificationActivity.do"/>">
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <label>notificationProcActDefId <input name="notificationProcActDefId" value="<c:out value="${param['notificationProcActDefId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
