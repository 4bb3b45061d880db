<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchPosition</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="positionsInfo">positionsInfo: <c:out value="${requestScope['positionsInfo']}"/></div>
<div id="session-searchPositionForm">searchPositionForm: <c:out value="${sessionScope['searchPositionForm']}"/></div>
<form method="post" action="<c:url value="/SearchPosition.do"/>">
  <label>sourceDisplayTag <input name="sourceDisplayTag" value="<c:out value="${param['sourceDisplayTag']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
