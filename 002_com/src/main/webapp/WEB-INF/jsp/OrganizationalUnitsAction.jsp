<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>OrganizationalUnits</h1>
<div id="session-searchOrgUnitForm">searchOrgUnitForm: <c:out value="${sessionScope['searchOrgUnitForm']}"/></div>
<form method="post" action="<c:url value="/OrganizationalUnits.do"/>">
  <label>clearForm <input name="clearForm" value="<c:out value="${param['clearForm']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
