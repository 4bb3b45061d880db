<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Group <c:out value="${param['groupId']}"/></h1>
<table id="userList">
  <tr><th>User name</th><th>First name</th><th>Last name</th></tr>
  <c:forEach items="${requestScope['userList']}" var="user">
  <tr class="user"><td class="userName"><c:out value="${user.m_sUserName}"/></td><td><c:out value="${user.m_sUserFirstName}"/></td><td class="lastName"><c:out value="${user.m_sUserLastName}"/></td>
    <td><a href="<c:url value="/DeleteUserFromGroup.do"><c:param name="groupId" value="${param['groupId']}"/><c:param name="userId" value="${user.m_sUserName}"/></c:url>">Remove</a></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
