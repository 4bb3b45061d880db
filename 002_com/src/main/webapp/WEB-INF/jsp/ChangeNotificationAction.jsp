<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeNotification</h1>
<div id="activities">activities: <c:out value="${requestScope['activities']}"/></div>
<div id="alNotificationInfo">alNotificationInfo: <c:out value="${requestScope['alNotificationInfo']}"/></div>
<div id="audit">audit: <c:out value="${requestScope['audit']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="variables">variables: <c:out value="${requestScope['variables']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
