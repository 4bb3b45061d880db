<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingDocumentView</h1>
<div id="sProcDefId">sProcDefId: <c:out value="${requestScope['sProcDefId']}"/></div>
<form method="post" action="<c:url value="/AddingDocumentView.do"/>">
  <label>sProcDefId <input name="sProcDefId" value="<c:out value="${param['sProcDefId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
