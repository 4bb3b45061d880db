<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteVariableAssignment</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<table id="processVariables">
  <tr><th>Id</th><th>Variable</th><th>Name</th><th>Type</th></tr>
  <c:forEach var="r" items="${requestScope['processVariables']}">
    <tr><td><c:out value="${r.id}"/></td><td><c:out value="${r.variableId}"/></td><td><c:out value="${r.variableName}"/></td><td><c:out value="${r.type}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/DeleteVariableAssignment.do"/>">
  <label>processDefId <input name="processDefId" value="<c:out value="${param['processDefId']}"/>"/></label>
  <label>replacementId <input name="replacementId" value="<c:out value="${param['replacementId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
