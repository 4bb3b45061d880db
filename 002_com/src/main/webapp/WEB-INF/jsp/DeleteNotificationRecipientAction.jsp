<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteNotificationRecipient</h1>
<table id="alNotificationRecipientInfo">
  <tr><th>Id</th><th>Type</th><th>Recipient</th><th>Excluded</th></tr>
  <c:forEach var="r" items="${requestScope['alNotificationRecipientInfo']}">
    <tr><td><c:out value="${r.m_sNotificationRecipientId}"/></td><td><c:out value="${r.m_sNotificationRecipientType}"/></td><td><c:out value="${r.m_sNotificationRecipient}"/></td><td><c:out value="${r.m_sNotificationRecipientExcluded}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/DeleteNotificationRecipient.do"/>">
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <label>notificationRecipientId <input name="notificationRecipientId" value="<c:out value="${param['notificationRecipientId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
