<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>OrganizationalUnits</h1>
<form method="post" action="<c:url value="/SearchOrgUnit.do"/>">
  <label>searchOrgUnitName <input name="searchOrgUnitName" value="<c:out value="${sessionScope['searchOrgUnitForm'].searchOrgUnitName}"/>"/></label>
  <label>searchOrgUnitSymbol <input name="searchOrgUnitSymbol" value="<c:out value="${sessionScope['searchOrgUnitForm'].searchOrgUnitSymbol}"/>"/></label>
  <label>searchOrgUnitHigherOrgUnit <input name="searchOrgUnitHigherOrgUnit" value="<c:out value="${sessionScope['searchOrgUnitForm'].searchOrgUnitHigherOrgUnit}"/>"/></label>
  <label>searchOrgUnitDirectorPosition <input name="searchOrgUnitDirectorPosition" value="<c:out value="${sessionScope['searchOrgUnitForm'].searchOrgUnitDirectorPosition}"/>"/></label>
  <input type="submit"/>
</form>
<table id="orgUnits" data-page-size="<c:out value="${requestScope['iPageSize']}"/>">
<c:forEach var="ou" items="${requestScope['orgUnitsInfo']}">
  <tr><td class="symbol"><a href="<c:url value="/EditOrgUnit.do"><c:param name="orgUnitId" value="${ou.m_sOrgUnitId}"/></c:url>"><c:out value="${ou.m_sOrgUnitSymbol}"/></a></td>
  <td class="name"><c:out value="${ou.m_sOrgUnitName}"/></td><td class="higher"><c:out value="${ou.m_sHigherOrgUnitSymbol}"/></td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
