<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchPosition</h1>
<form method="post" action="<c:url value="/SearchPosition.do"/>">
  <label>searchPositionName <input name="searchPositionName" value="<c:out value="${sessionScope['searchPositionForm'].searchPositionName}"/>"/></label>
  <label>searchPositionSymbol <input name="searchPositionSymbol" value="<c:out value="${sessionScope['searchPositionForm'].searchPositionSymbol}"/>"/></label>
  <label>searchPositionHigherPosition <input name="searchPositionHigherPosition" value="<c:out value="${sessionScope['searchPositionForm'].searchPositionHigherPosition}"/>"/></label>
  <label>searchPositionOrganizationalUnit <input name="searchPositionOrganizationalUnit" value="<c:out value="${sessionScope['searchPositionForm'].searchPositionOrganizationalUnit}"/>"/></label>
  <label>searchPositionUserId <input name="searchPositionUserId" value="<c:out value="${sessionScope['searchPositionForm'].searchPositionUserId}"/>"/></label>
  <input type="submit"/>
</form>
<table id="positions" data-page-size="<c:out value="${requestScope['iPageSize']}"/>" data-total="<c:out value="${requestScope['iMaxPageSize']}"/>">
<c:forEach var="p" items="${requestScope['positionsInfo']}">
  <tr><td class="symbol"><a href="<c:url value="/EditPosition.do"><c:param name="positionId" value="${p.m_sPositionId}"/></c:url>"><c:out value="${p.m_sPositionSymbol}"/></a></td>
  <td class="name"><c:out value="${p.m_sPositionName}"/></td><td class="unit"><c:out value="${p.m_sOrganizationalUnitSymbol}"/></td><td class="user"><c:out value="${p.m_sUserName}"/></td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
