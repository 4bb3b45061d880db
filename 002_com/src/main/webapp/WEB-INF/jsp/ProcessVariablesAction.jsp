<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessVariables</h1>
<div id="processDefinitionId">processDefinitionId: <c:out value="${requestScope['processDefinitionId']}"/></div>
<div id="processVariables">processVariables: <c:out value="${requestScope['processVariables']}"/></div>
<form method="post" action="<c:url value="/ProcessVariables.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
