<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteIndex</h1>
<table id="alIndecies">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Type</th><th>Values</th><th>Default</th></tr>
  <c:forEach var="index" items="${requestScope['alIndecies']}">
    <tr><td><c:out value="${index.id}"/></td><td><c:out value="${index.indexName}"/></td><td><c:out value="${index.indexDescription}"/></td><td><c:out value="${index.indexType}"/></td><td><c:out value="${index.indexValues}"/></td><td><c:out value="${index.indexDefaultValue}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteIndex.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>indexId <input name="indexId" value="<c:out value="${param['indexId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
