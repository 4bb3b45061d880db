<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddDocumentView</h1>
<%@ include file="/WEB-INF/jsp/alDocumentViews.jspf" %>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="sProcDefId">sProcDefId: <c:out value="${requestScope['sProcDefId']}"/></div>
<form method="post" action="<c:url value="/AddDocumentView.do"/>">
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
