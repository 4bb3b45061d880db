<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>NewVariableAssignment</h1>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<table id="variables">
  <tr><th>Id</th><th>Name</th></tr>
  <c:forEach var="v" items="${requestScope['variables']}">
    <tr><td><c:out value="${v.id}"/></td><td><c:out value="${v.name}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/NewVariableAssignment.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
