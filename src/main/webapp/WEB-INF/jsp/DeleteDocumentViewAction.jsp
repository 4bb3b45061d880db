<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteDocumentView</h1>
<%@ include file="/WEB-INF/jsp/alDocumentViews.jspf" %>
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
