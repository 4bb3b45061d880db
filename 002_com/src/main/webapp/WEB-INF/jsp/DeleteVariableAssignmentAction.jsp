<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteVariableAssignment</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="processVariables">processVariables: <c:out value="${requestScope['processVariables']}"/></div>
<form method="post" action="<c:url value="/DeleteVariableAssignment.do"/>">
  <label>processDefId <input name="processDefId" value="<c:out value="${param['processDefId']}"/>"/></label>
  <label>replacementId <input name="replacementId" value="<c:out value="${param['replacementId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
