<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchUserViewsAction</h1>
<table id="session-hmUserSearchVariables">
  <tr><th>Name</th><th>Value</th><th>Operator</th><th>Show</th></tr>
  <c:forEach var="e" items="${sessionScope['hmUserSearchVariables']}">
    <tr><td><c:out value="${e.value.SVariableName}"/></td><td><c:out value="${e.value.SVariableValue}"/></td><td><c:out value="${e.value.SVariableOperator}"/></td><td><c:out value="${e.value.SVariableShow}"/></td></tr>
  </c:forEach>
</table>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
