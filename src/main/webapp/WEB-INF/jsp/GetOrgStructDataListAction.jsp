<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetOrgStructDataList</h1>
<div id="sourceType"><c:out value="${requestScope['sourceType']}"/></div>
<div id="filtering"><c:out value="${requestScope['filtering']}"/></div>
<form method="post" action="<c:url value="/GetOrgStructDataList.do"/>">
  <input type="hidden" name="type" value="<c:out value="${param['type']}"/>"/>
  <input type="hidden" name="filtering" value="true"/>
  <label>searchOrgUnitName <input name="searchOrgUnitName" value="<c:out value="${param['searchOrgUnitName']}"/>"/></label>
  <label>searchOrgUnitSymbol <input name="searchOrgUnitSymbol" value="<c:out value="${param['searchOrgUnitSymbol']}"/>"/></label>
  <label>searchPositionName <input name="searchPositionName" value="<c:out value="${param['searchPositionName']}"/>"/></label>
  <label>searchPositionSymbol <input name="searchPositionSymbol" value="<c:out value="${param['searchPositionSymbol']}"/>"/></label>
  <label>searchRoleName <input name="searchRoleName" value="<c:out value="${param['searchRoleName']}"/>"/></label>
  <label>searchPackageName <input name="searchPackageName" value="<c:out value="${param['searchPackageName']}"/>"/></label>
  <label>searchProcessName <input name="searchProcessName" value="<c:out value="${param['searchProcessName']}"/>"/></label>
  <input type="submit"/>
</form>
<table id="orgUnits">
<c:forEach var="ou" items="${requestScope['OrgUnitList']}">
  <tr><td class="id"><c:out value="${ou.id}"/></td><td class="symbol"><c:out value="${ou.symbol}"/></td><td class="name"><c:out value="${ou.name}"/></td></tr>
</c:forEach>
</table>
<table id="positions">
<c:forEach var="p" items="${requestScope['PositionsList']}">
  <tr><td class="id"><c:out value="${p.id}"/></td><td class="symbol"><c:out value="${p.symbol}"/></td><td class="name"><c:out value="${p.name}"/></td></tr>
</c:forEach>
</table>
<table id="roles">
<c:forEach var="r" items="${requestScope['RoleIdNameList']}">
  <tr><td class="roleId"><c:out value="${r.roleId}"/></td><td class="roleName"><c:out value="${r.roleName}"/></td><td class="link">${r.link}</td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
