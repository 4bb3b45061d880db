<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditClassAssociation</h1>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="documentClassAssociationDto">documentClassAssociationDto: <c:out value="${requestScope['documentClassAssociationDto']}"/></div>
<form method="post" action="<c:url value="/EditClassAssociation.do"/>">
  <label>classAssociationId <input name="classAssociationId" value="<c:out value="${param['classAssociationId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
