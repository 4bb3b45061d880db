<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowArchiveLinks</h1>
<table id="alLinks">
  <tr><th>Id</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="l" items="${requestScope['alLinks']}">
    <tr><td><c:out value="${l.id}"/></td><td><c:out value="${l.name}"/></td><td><c:out value="${l.description}"/></td></tr>
  </c:forEach>
</table>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iOffset">iOffset: <c:out value="${requestScope['iOffset']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="realusername">realusername: <c:out value="${requestScope['realusername']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
