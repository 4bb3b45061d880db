<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteDocumentView</h1>
<table id="alDocumentViews">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Process</th><th>Task</th><th>User</th><th>Document class</th><th>Amount</th><th>Shown on</th></tr>
  <c:forEach var="v" items="${requestScope['alDocumentViews']}">
    <tr><td><c:out value="${v.id}"/></td><td><c:out value="${v.document_view_name}"/></td><td><c:out value="${v.document_view_desc}"/></td><td><c:out value="${v.proc_def_id}"/></td><td><c:out value="${v.task_def_id}"/></td><td><c:out value="${v.user_id}"/></td><td><c:out value="${v.doc_class_id}"/></td><td><c:out value="${v.amount}"/></td><td><c:out value="${v.showOn}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteDocumentView.do"/>">
  <label>documentViewId <input name="documentViewId" value="<c:out value="${param['documentViewId']}"/>"/></label>
  <label>procDefId <input name="procDefId" value="<c:out value="${param['procDefId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
