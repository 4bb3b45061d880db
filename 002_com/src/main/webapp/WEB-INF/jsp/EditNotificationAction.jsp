<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditNotification</h1>
<div id="alNotificationActivityInfo">alNotificationActivityInfo: <c:out value="${requestScope['alNotificationActivityInfo']}"/></div>
<div id="alNotificationRecipientInfo">alNotificationRecipientInfo: <c:out value="${requestScope['alNotificationRecipientInfo']}"/></div>
<div id="notificationInfo">notificationInfo: <c:out value="${requestScope['notificationInfo']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="variables">variables: <c:out value="${requestScope['variables']}"/></div>
<div id="session-notificationDefId">notificationDefId: <c:out value="${sessionScope['notificationDefId']}"/></div>
<form method="post" action="<c:url value="/EditNotification.do"/>">
  <label>notificationActivities <input name="notificationActivities" value="<c:out value="${param['notificationActivities']}"/>"/></label>
  <label>notificationDefId <input name="notificationDefId" value="<c:out value="${param['notificationDefId']}"/>"/></label>
  <label>notificationRecipients <input name="notificationRecipients" value="<c:out value="${param['notificationRecipients']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
