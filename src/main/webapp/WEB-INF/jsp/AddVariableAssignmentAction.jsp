<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddVariableAssignment</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<table id="processVariables">
  <tr><th>Id</th><th>Variable</th><th>Name</th><th>Type</th></tr>
  <c:forEach var="r" items="${requestScope['processVariables']}">
    <tr><td><c:out value="${r.id}"/></td><td><c:out value="${r.variableId}"/></td><td><c:out value="${r.variableName}"/></td><td><c:out value="${r.type}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
