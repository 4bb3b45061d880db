<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowVariables</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<div id="session-variableList">variableList: <c:out value="${sessionScope['variableList']}"/></div>
<form method="post" action="<c:url value="/ShowVariables.do"/>">
  <label>procId <input name="procId" value="<c:out value="${param['procId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
