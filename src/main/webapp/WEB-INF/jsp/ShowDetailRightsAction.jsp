<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDetailRights</h1>
<div id="defaultTab">defaultTab: <c:out value="${requestScope['defaultTab']}"/></div>
<table id="detailRights">
  <tr><th>Id</th><th>User</th><th>Group</th><th>From</th><th>To</th><th>Rights</th><th>Description</th></tr>
  <c:forEach var="r" items="${requestScope['detailRights']}">
    <tr><td><c:out value="${r.id}"/></td><td><c:out value="${r.m_sUserName}"/></td><td><c:out value="${r.m_bIsGroup}"/></td><td><c:out value="${r.m_dDateFrom}"/></td><td><c:out value="${r.m_dDateTo}"/></td><td><c:out value="${r.m_sRights}"/></td><td><c:out value="${r.m_sDescription}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
