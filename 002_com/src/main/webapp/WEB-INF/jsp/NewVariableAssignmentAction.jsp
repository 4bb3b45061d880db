<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>NewVariableAssignment</h1>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="variables">variables: <c:out value="${requestScope['variables']}"/></div>
<form method="post" action="<c:url value="/NewVariableAssignment.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
