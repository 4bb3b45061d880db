<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DocClasses</h1>
<table id="alDocClasses">
  <tr><th>Id</th><th>Name</th></tr>
  <c:forEach var="dc" items="${requestScope['alDocClasses']}">
    <tr><td><c:out value="${dc.id}"/></td><td><c:out value="${dc['class'].simpleName == 'DocClassTable' ? dc.docClassName : dc.name}"/></td></tr>
  </c:forEach>
</table>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
