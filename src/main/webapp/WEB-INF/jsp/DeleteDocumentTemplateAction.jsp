<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteDocumentTemplate</h1>
<table id="alDocumentTemplates">
  <tr><th>Id</th><th>Name</th><th>Path</th><th>Process</th></tr>
  <c:forEach var="t" items="${requestScope['alDocumentTemplates']}">
    <tr><td><c:out value="${t.id}"/></td><td><c:out value="${t.templateName}"/></td><td><c:out value="${t.templatePath}"/></td><td><c:out value="${t.processId}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteDocumentTemplate.do"/>">
  <label>docTemplateId <input name="docTemplateId" value="<c:out value="${param['docTemplateId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
