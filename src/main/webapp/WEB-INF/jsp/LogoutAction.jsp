<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Logout</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="session-isManualLogout">isManualLogout: <c:out value="${sessionScope['isManualLogout']}"/></div>
<a href="<c:url value="/LoginManual.do"/>">Log in again</a>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
