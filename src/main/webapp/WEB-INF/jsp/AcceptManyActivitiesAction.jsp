<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AcceptManyActivities</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
