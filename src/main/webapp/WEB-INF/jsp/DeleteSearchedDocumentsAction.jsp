<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteSearchedDocuments</h1>
<div id="DocDeletedCnt">DocDeletedCnt: <c:out value="${requestScope['DocDeletedCnt']}"/></div>
<table id="additionalCols">
  <tr><th>Column</th><th>Header</th></tr>
  <c:forEach var="col" items="${requestScope['additionalCols']}">
    <tr><td><c:out value="${col[0]}"/></td><td><c:out value="${col[1]}"/></td></tr>
  </c:forEach>
</table>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
