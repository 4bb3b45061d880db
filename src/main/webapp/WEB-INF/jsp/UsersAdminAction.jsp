<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Users</h1>
<div id="domainsSize">domainsSize: <c:out value="${requestScope['domainsSize']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<table id="usersInfo">
  <tr><th>User name</th><th>First name</th><th>Last name</th><th>Number</th><th>E-mail</th><th>Groups</th><th>Positions</th><th>Active</th></tr>
  <c:forEach items="${requestScope['usersInfo']}" var="user">
  <tr class="user"><td class="userName"><c:out value="${user.m_sUserName}" escapeXml="false"/></td><td><c:out value="${user.m_sUserFirstName}"/></td><td><c:out value="${user.m_sUserLastName}"/></td><td><c:out value="${user.m_sUserNumber}"/></td><td><c:out value="${user.m_sUserEmail}"/></td><td class="groups"><c:out value="${user.m_sUserGroups}"/></td><td><c:out value="${user.m_sUserPosition}"/></td><td class="active"><c:out value="${user.active}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/UsersAdmin.do"/>">
  <label>clearForm <input name="clearForm" value="<c:out value="${param['clearForm']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
