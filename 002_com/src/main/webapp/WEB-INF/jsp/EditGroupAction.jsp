<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Group <c:out value="${requestScope['groupId']}"/></h1>
<div id="groupDescr">description: <c:out value="${requestScope['GroupDataForm'].groupDescr}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="totalCount">totalCount: <c:out value="${requestScope['totalCount']}"/></div>
<table id="userList">
  <tr><th>User name</th><th>First name</th><th>Last name</th></tr>
  <c:forEach items="${requestScope['userList']}" var="user">
  <tr class="user"><td class="userName"><c:out value="${user.m_sUserName}"/></td><td><c:out value="${user.m_sUserFirstName}"/></td><td class="lastName"><c:out value="${user.m_sUserLastName}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/EditGroup.do"/>">
  <label>groupId <input name="groupId" value="<c:out value="${requestScope['groupId']}"/>"/></label>
  <label>tableQuery <input name="tableQuery" value="<c:out value="${param['tableQuery']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
