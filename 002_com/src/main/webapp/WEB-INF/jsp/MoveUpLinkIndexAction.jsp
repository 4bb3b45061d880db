<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>MoveUpLinkIndex</h1>
<table id="alIndecies">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Type</th><th>Values</th><th>Order</th></tr>
  <c:forEach var="index" items="${requestScope['alIndecies']}">
    <tr><td><c:out value="${index.id}"/></td><td><c:out value="${index.name}"/></td><td><c:out value="${index.description}"/></td><td><c:out value="${index.indexTypeName}"/></td><td><c:out value="${index.values}"/></td><td><c:out value="${index.order}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/MoveUpLinkIndex.do"/>">
  <label>indexId <input name="indexId" value="<c:out value="${param['indexId']}"/>"/></label>
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
