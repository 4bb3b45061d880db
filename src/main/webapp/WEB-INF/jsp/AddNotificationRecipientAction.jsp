<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddNotificationRecipient</h1>
<%@ include file="/WEB-INF/jsp/alNotificationRecipientInfo.jspf" %>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/AddNotificationRecipient.do"/>">
  <label>id <input name="id" value="<c:out value="${param['id']}"/>"/></label>
  <label>recipient <input name="recipient" value="<c:out value="${param['recipient']}"/>"/></label>
  <label>recipientExcluded <input name="recipientExcluded" value="<c:out value="${param['recipientExcluded']}"/>"/></label>
  <label>recipientType <input name="recipientType" value="<c:out value="${param['recipientType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
