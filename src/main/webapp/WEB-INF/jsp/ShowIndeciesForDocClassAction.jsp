<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowIndeciesForDocClass</h1>
<table id="alDocClassIndecies">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Type</th><th>Values</th><th>Default</th></tr>
  <c:forEach var="index" items="${requestScope['alDocClassIndecies']}">
    <tr><td><c:out value="${index.id}"/></td><td><c:out value="${index.indexName}"/></td><td><c:out value="${index.indexDescription}"/></td><td><c:out value="${index.indexType}"/></td><td><c:out value="${index.indexValues}"/></td><td><c:out value="${index.indexDefaultValue}"/></td></tr>
  </c:forEach>
</table>
<table id="alDocClasses">
  <tr><th>Id</th><th>Name</th><th>Directory</th></tr>
  <c:forEach var="dc" items="${requestScope['alDocClasses']}">
    <tr><td><c:out value="${dc.id}"/></td><td><c:out value="${dc.docClassName}"/></td><td><c:out value="${dc.docClassDirectoryName}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/linkIndecies.jspf" %>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<form method="post" action="<c:url value="/ShowIndeciesForDocClass.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
