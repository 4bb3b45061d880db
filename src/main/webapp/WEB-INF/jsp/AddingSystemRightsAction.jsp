<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingSystemRights</h1>
<table id="mainRights">
  <tr><th>Module</th><th>Level</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="r" items="${requestScope['mainRights']}">
    <tr><td><c:out value="${r.m_sModuleName}"/></td><td><c:out value="${r.m_sLevel}"/></td><td><c:out value="${r.m_sModuleViewName}"/></td><td><c:out value="${r.m_sDescription}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
