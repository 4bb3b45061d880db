<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowNewFileReplace</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<form method="post" action="<c:url value="/ShowNewFileReplace.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>fileId <input name="fileId" value="<c:out value="${param['fileId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
