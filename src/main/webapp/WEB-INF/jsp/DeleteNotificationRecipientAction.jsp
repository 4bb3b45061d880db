<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteNotificationRecipient</h1>
<%@ include file="/WEB-INF/jsp/alNotificationRecipientInfo.jspf" %>
<form method="post" action="<c:url value="/DeleteNotificationRecipient.do"/>">
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <label>notificationRecipientId <input name="notificationRecipientId" value="<c:out value="${param['notificationRecipientId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
