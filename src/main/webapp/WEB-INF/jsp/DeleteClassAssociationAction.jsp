<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteClassAssociation</h1>
<table id="alAssociations">
  <tr><th>Id</th><th>Class</th><th>Associated indexes</th><th>Shown indexes</th><th>Separator</th></tr>
  <c:forEach var="a" items="${requestScope['alAssociations']}">
    <tr><td><c:out value="${a.id}"/></td><td><c:out value="${a.childClassName}"/></td><td><c:out value="${a.associatedIndexesTable}" escapeXml="false"/></td><td><c:out value="${a.displayedIndexes}"/></td><td><c:out value="${a.separator}"/></td></tr>
  </c:forEach>
</table>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteClassAssociation.do"/>">
  <label>associationId <input name="associationId" value="<c:out value="${param['associationId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
