<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AcceptActivity</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="processKey">processKey: <c:out value="${requestScope['processKey']}"/></div>
<form method="post" action="<c:url value="/AcceptActivity.do"/>">
  <label>actionName <input name="actionName" value="<c:out value="${param['actionName']}"/>"/></label>
  <label>checkForm <input name="checkForm" value="<c:out value="${param['checkForm']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
