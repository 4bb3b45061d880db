<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditPosition</h1>
<c:set var="p" value="${requestScope['positionInfo']}"/>
<form method="post" action="<c:url value="/ChangePosition.do"/>">
  <input type="hidden" name="positionId" value="<c:out value="${p.m_sPositionId}"/>"/>
  <label>positionName <input name="positionName" value="<c:out value="${p.m_sPositionName}"/>"/></label>
  <label>positionSymbol <input name="positionSymbol" value="<c:out value="${p.m_sPositionSymbol}"/>"/></label>
  <label>positionHigherPosition <input name="positionHigherPosition" value="<c:out value="${p.m_sHigherPositionId}"/>"/></label>
  <label>positionOrganizationalUnit <input name="positionOrganizationalUnit" value="<c:out value="${p.m_sOrganizationalUnitId}"/>"/></label>
  <span class="organizationalUnitSymbol"><c:out value="${p.m_sOrganizationalUnitSymbol}"/></span>
  <span class="userName"><c:out value="${p.m_sUserName}"/></span>
  <input type="submit"/>
</form>
<table id="roles">
<c:forEach var="r" items="${requestScope['roleIdNameAList']}">
  <tr><td class="roleId"><c:out value="${r.roleId}"/></td><td class="roleName"><c:out value="${r.roleName}"/></td>
  <td><a href="<c:url value="/DeletePositionRole.do"><c:param name="positionId" value="${p.m_sPositionId}"/><c:param name="roleId" value="${r.id}"/></c:url>">delete</a></td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
