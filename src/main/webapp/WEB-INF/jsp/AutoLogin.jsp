<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AutoLogin</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
