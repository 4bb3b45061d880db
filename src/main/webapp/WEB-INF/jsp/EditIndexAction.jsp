<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditIndex</h1>
<div id="canEdit">canEdit: <c:out value="${requestScope['canEdit']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="indexDto">indexDto: <c:out value="${requestScope['indexDto']}"/></div>
<form method="post" action="<c:url value="/EditIndex.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>indexId <input name="indexId" value="<c:out value="${param['indexId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
