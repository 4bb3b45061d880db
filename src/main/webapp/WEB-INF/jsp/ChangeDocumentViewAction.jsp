<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeDocumentView</h1>
<%@ include file="/WEB-INF/jsp/alDocumentViews.jspf" %>
<div id="dynaActionForm">dynaActionForm: <c:out value="${requestScope['dynaActionForm']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="sProcDefId">sProcDefId: <c:out value="${requestScope['sProcDefId']}"/></div>
<div id="source">source: <c:out value="${requestScope['source']}"/></div>
<form method="post" action="<c:url value="/ChangeDocumentView.do"/>">
  <label>documentViewId <input name="documentViewId" value="<c:out value="${param['documentViewId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
