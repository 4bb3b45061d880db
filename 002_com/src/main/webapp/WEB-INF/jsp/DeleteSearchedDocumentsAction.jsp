<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteSearchedDocuments</h1>
<div id="DocDeletedCnt">DocDeletedCnt: <c:out value="${requestScope['DocDeletedCnt']}"/></div>
<div id="additionalCols">additionalCols: <c:out value="${requestScope['additionalCols']}"/></div>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
