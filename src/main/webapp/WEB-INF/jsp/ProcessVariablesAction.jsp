<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessVariables</h1>
<div id="processDefinitionId">processDefinitionId: <c:out value="${requestScope['processDefinitionId']}"/></div>
<ul id="processVariables"><c:forEach var="v" items="${requestScope.processVariables}"><li><c:out value="${v.id}|${v.name}|${v.type}|${v.isArray}"/></li></c:forEach></ul>
<form method="post" action="<c:url value="/ProcessVariables.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
