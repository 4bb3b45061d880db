<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AssociatedClasses</h1>
<table id="alAssociations">
  <tr><th>Id</th><th>Class</th><th>Associated indexes</th><th>Shown indexes</th><th>Separator</th></tr>
  <c:forEach var="a" items="${requestScope['alAssociations']}">
    <tr><td><c:out value="${a.id}"/></td><td><c:out value="${a.childClassName}"/></td><td><c:out value="${a.associatedIndexesTable}" escapeXml="false"/></td><td><c:out value="${a.displayedIndexes}"/></td><td><c:out value="${a.separator}"/></td></tr>
  </c:forEach>
</table>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<form method="post" action="<c:url value="/AssociatedClasses.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
