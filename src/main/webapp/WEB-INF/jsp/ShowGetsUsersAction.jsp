<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Choose a user</h1>
<form method="post" action="<c:url value="/ShowGetsUsers.do"/>">
  <input type="hidden" name="destination" value="<c:out value="${requestScope['destination']}"/>"/>
  <input type="hidden" name="groupId" value="<c:out value="${param['groupId']}"/>"/>
  <label>User <input name="searchUserName" value="<c:out value="${param['searchUserName']}"/>"/></label>
  <label>First name <input name="searchUserFirstName" value="<c:out value="${param['searchUserFirstName']}"/>"/></label>
  <label>Last name <input name="searchUserLastName" value="<c:out value="${param['searchUserLastName']}"/>"/></label>
  <input type="submit"/>
</form>
<div id="resultSize">resultSize: <c:out value="${requestScope['resultSize']}"/></div>
<table id="userList">
  <tr><th>User name</th><th>First name</th><th>Last name</th></tr>
  <c:forEach items="${requestScope['userList']}" var="user">
  <tr class="user" data-destination="<c:out value="${user.m_sSpecialValue}"/>"><td class="userName"><c:out value="${user.m_sUserName}"/></td><td><c:out value="${user.m_sUserFirstName}"/></td><td><c:out value="${user.m_sUserLastName}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
