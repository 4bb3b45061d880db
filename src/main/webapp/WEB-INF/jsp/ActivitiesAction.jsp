<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Activities</h1>
<div id="processDefinitionId">processDefinitionId: <c:out value="${requestScope['processDefinitionId']}"/></div>
<form method="post" action="<c:url value="/Activities.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
