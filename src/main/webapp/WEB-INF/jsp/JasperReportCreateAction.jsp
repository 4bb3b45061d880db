<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>JasperReportCreate</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
