<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>CheckInFile</h1>
<form method="post" action="<c:url value="/CheckInFile.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>classId <input name="classId" value="<c:out value="${param['classId']}"/>"/></label>
  <label>documentId <input name="documentId" value="<c:out value="${param['documentId']}"/>"/></label>
  <label>fileId <input name="fileId" value="<c:out value="${param['fileId']}"/>"/></label>
  <label>forward <input name="forward" value="<c:out value="${param['forward']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
