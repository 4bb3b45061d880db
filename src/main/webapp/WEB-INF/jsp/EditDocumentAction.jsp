<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditDocument</h1>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="source">source: <c:out value="${requestScope['source']}"/></div>
<ul id="alIndecies">
<c:forEach var="index" items="${requestScope['alIndecies']}">
  <li><c:out value="${index.indexName}"/> (<c:out value="${index.id}"/>): <c:out value="${index.indexDefaultValue}"/></li>
</c:forEach>
</ul>
<form id="changeDocument" method="post" action="<c:url value="/ChangeDocument.do"/>">
  <input type="hidden" name="documentId" value="<c:out value="${requestScope['DocumentForm'].documentId}"/>"/>
  <input type="hidden" name="docclassId" value="<c:out value="${requestScope['DocumentForm'].docclassId}"/>"/>
  <input type="hidden" name="source" value="<c:out value="${requestScope['source']}"/>"/>
  <label>values <input name="values" value="<c:out value="${requestScope['DocumentForm'].values}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
