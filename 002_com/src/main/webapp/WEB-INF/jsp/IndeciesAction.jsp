<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Indecies</h1>
<table id="alIndecies">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Type</th><th>Values</th><th>Default</th></tr>
  <c:forEach var="index" items="${requestScope['alIndecies']}">
    <tr><td><c:out value="${index.id}"/></td><td><c:out value="${index.indexName}"/></td><td><c:out value="${index.indexDescription}"/></td><td><c:out value="${index.indexType}"/></td><td><c:out value="${index.indexValues}"/></td><td><c:out value="${index.indexDefaultValue}"/></td></tr>
  </c:forEach>
</table>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<form method="post" action="<c:url value="/Indecies.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
