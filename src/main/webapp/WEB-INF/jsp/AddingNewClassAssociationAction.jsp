<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingNewClassAssociation</h1>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<form method="post" action="<c:url value="/AddingNewClassAssociation.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
