<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>MoveUpDocClass</h1>
<table id="alDocClasses">
  <tr><th>Id</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="dc" items="${requestScope['alDocClasses']}">
    <tr><td><c:out value="${dc.id}"/></td><td><c:out value="${dc.name}"/></td><td><c:out value="${dc.description}"/></td></tr>
  </c:forEach>
</table>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<form method="post" action="<c:url value="/MoveUpDocClass.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
