<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>UploadFile</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="session-message">message: <c:out value="${sessionScope['message']}"/></div>
<div id="session-success">success: <c:out value="${sessionScope['success']}"/></div>
<form method="post" action="<c:url value="/UploadFile.do"/>">
  <label>redirect <input name="redirect" value="<c:out value="${param['redirect']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
