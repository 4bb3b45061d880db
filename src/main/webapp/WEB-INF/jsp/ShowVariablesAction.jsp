<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowVariables</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<table id="variableList">
  <tr><th>Name</th><th>View name</th><th>Type</th><th>Subtype</th><th>Search mode</th></tr>
  <c:forEach var="v" items="${sessionScope['variableList']}">
    <tr><td><c:out value="${v.m_sVariableName}"/></td><td><c:out value="${v.m_sVariableViewName}"/></td><td><c:out value="${v.m_sVariableType}"/></td><td><c:out value="${v.m_sSubType}"/></td><td><c:out value="${v.m_sVariableSearchMode}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/ShowVariables.do"/>">
  <label>procId <input name="procId" value="<c:out value="${param['procId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
