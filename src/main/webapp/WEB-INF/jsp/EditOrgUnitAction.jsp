<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditOrgUnit</h1>
<c:set var="ou" value="${requestScope['orgUnitInfo']}"/>
<form method="post" action="<c:url value="/ChangeOrgUnit.do"/>">
  <input type="hidden" name="orgUnitId" value="<c:out value="${ou.m_sOrgUnitId}"/>"/>
  <label>orgUnitName <input name="orgUnitName" value="<c:out value="${ou.m_sOrgUnitName}"/>"/></label>
  <label>orgUnitSymbol <input name="orgUnitSymbol" value="<c:out value="${ou.m_sOrgUnitSymbol}"/>"/></label>
  <label>orgUnitHigherOrgUnit <input name="orgUnitHigherOrgUnit" value="<c:out value="${ou.m_sHigherOrgUnitId}"/>"/></label>
  <span class="higherOrgUnitSymbol"><c:out value="${ou.m_sHigherOrgUnitSymbol}"/></span>
  <label>orgUnitDirector <input name="orgUnitDirector" value="<c:out value="${ou.m_sDirectorPositionId}"/>"/></label>
  <span class="directorPositionSymbol"><c:out value="${ou.m_sDirectorPositionSymbol}"/></span>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
