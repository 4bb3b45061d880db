<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeNotification</h1>
<%@ include file="/WEB-INF/jsp/activities.jspf" %>
<%@ include file="/WEB-INF/jsp/alNotificationInfo.jspf" %>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<%@ include file="/WEB-INF/jsp/variables.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
