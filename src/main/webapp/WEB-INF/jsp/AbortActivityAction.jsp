<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AbortActivity</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="session-message">message: <c:out value="${sessionScope['message']}"/></div>
<div id="session-processaction">processaction: <c:out value="${sessionScope['processaction']}"/></div>
<form method="post" action="<c:url value="/AbortActivity.do"/>">
  <label>ActivityId <input name="ActivityId" value="<c:out value="${param['ActivityId']}"/>"/></label>
  <label>ProcessId <input name="ProcessId" value="<c:out value="${param['ProcessId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
