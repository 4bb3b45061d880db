<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SaveReport</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
