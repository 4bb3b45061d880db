<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDocumentAssociations</h1>
<div id="docClassId">docClassId: <c:out value="${requestScope['docClassId']}"/></div>
<div id="fileId">fileId: <c:out value="${requestScope['fileId']}"/></div>
<form method="post" action="<c:url value="/ShowDocumentAssociations.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <label>fileId <input name="fileId" value="<c:out value="${param['fileId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
