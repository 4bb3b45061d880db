<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>UsersAdmin</h1>
<div id="domainsSize">domainsSize: <c:out value="${requestScope['domainsSize']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="usersInfo">usersInfo: <c:out value="${requestScope['usersInfo']}"/></div>
<div id="session-searchUserForm">searchUserForm: <c:out value="${sessionScope['searchUserForm']}"/></div>
<form method="post" action="<c:url value="/UsersAdmin.do"/>">
  <label>clearForm <input name="clearForm" value="<c:out value="${param['clearForm']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
