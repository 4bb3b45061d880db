<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchOrgUnit</h1>
<div id="session-searchOrgUnitForm">searchOrgUnitForm: <c:out value="${sessionScope['searchOrgUnitForm']}"/></div>
<form method="post" action="<c:url value="/SearchOrgUnit.do"/>">
  <label>sourceDisplayTag <input name="sourceDisplayTag" value="<c:out value="${param['sourceDisplayTag']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
