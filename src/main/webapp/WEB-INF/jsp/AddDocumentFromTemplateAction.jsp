<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddDocumentFromTemplate</h1>
<%@ include file="/WEB-INF/jsp/alFiles.jspf" %>
<form method="post" action="<c:url value="/AddDocumentFromTemplate.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>description <input name="description" value="<c:out value="${param['description']}"/>"/></label>
  <label>documentClassId <input name="documentClassId" value="<c:out value="${param['documentClassId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>templateId <input name="templateId" value="<c:out value="${param['templateId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
