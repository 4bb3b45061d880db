<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditOrgUnit</h1>
<div id="orgUnitInfo">orgUnitInfo: <c:out value="${requestScope['orgUnitInfo']}"/></div>
<form method="post" action="<c:url value="/EditOrgUnit.do"/>">
  <label>orgUnitId <input name="orgUnitId" value="<c:out value="${param['orgUnitId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
