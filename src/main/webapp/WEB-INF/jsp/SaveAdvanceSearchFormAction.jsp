<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SaveAdvanceSearchForm</h1>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="session-message">message: <c:out value="${sessionScope['message']}"/></div>
<div id="session-messageType">messageType: <c:out value="${sessionScope['messageType']}"/></div>
<form method="post" action="<c:url value="/SaveAdvanceSearchForm.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
