<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GenerateImage</h1>
<form method="post" action="<c:url value="/GenerateImage.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>imageSize <input name="imageSize" value="<c:out value="${param['imageSize']}"/>"/></label>
  <label>processDefinitionId <input name="processDefinitionId" value="<c:out value="${param['processDefinitionId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
