<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Import LDAP users</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<form method="post" action="<c:url value="/ImportLDAPUser.do"/>">
  <label>domainId <input name="domainId" value="<c:out value="${param['domainId']}"/>"/></label>
  <label>searchFilter <input name="searchFilter" value="<c:out value="${param['searchFilter']}"/>"/></label>
  <label>ldapUserGroupName <input name="ldapUserGroupName" value="<c:out value="${param['ldapUserGroupName']}"/>"/></label>
  <label>toDefaultGroup <input type="checkbox" name="toDefaultGroup" value="true"/></label>
  <label>toLDAPGroup <input type="checkbox" name="toLDAPGroup" value="true"/></label>
  <label>createGroup <input type="checkbox" name="createGroup" value="true"/></label>
  <input type="submit"/>
</form>
<table id="usersInfo">
  <c:forEach items="${requestScope['usersInfo']}" var="user">
  <tr class="user"><td class="userName"><c:out value="${user.m_sUserName}" escapeXml="false"/></td><td><c:out value="${user.m_sUserFirstName}"/></td><td><c:out value="${user.m_sUserLastName}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
