<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ImportLDAPUser</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="usersInfo">usersInfo: <c:out value="${requestScope['usersInfo']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
