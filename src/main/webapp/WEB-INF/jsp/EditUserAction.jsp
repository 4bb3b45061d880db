<%@ include file="/WEB-INF/jsp/header.jspf" %>
<c:set var="userData" value="${requestScope['UserDataForm']}"/>
<h1>User <c:out value="${userData.userName}"/></h1>
<form method="post" action="<c:url value="/EditUser.do"/>">
  <input type="hidden" name="userId" value="<c:out value="${param['userId']}"/>"/>
  <label>domainName <input name="domainName" value="<c:out value="${userData.domainName}"/>"/></label>
  <label>userName <input name="userName" value="<c:out value="${userData.userName}"/>"/></label>
  <label>userFirstName <input name="userFirstName" value="<c:out value="${userData.userFirstName}"/>"/></label>
  <label>userLastName <input name="userLastName" value="<c:out value="${userData.userLastName}"/>"/></label>
  <label>userEmail <input name="userEmail" value="<c:out value="${userData.userEmail}"/>"/></label>
  <label>userNumber <input name="userNumber" value="<c:out value="${userData.userNumber}"/>"/></label>
  <div id="userBlocked">userBlocked: <c:out value="${userData.userBlocked}"/></div>
  <div id="blockedByAdmin">blockedByAdmin: <c:out value="${userData.blockedByAdmin}"/></div>
  <input type="submit"/>
</form>
<table id="groupInfo">
  <c:forEach items="${requestScope['groupInfo']}" var="group">
  <tr class="group"><td class="groupName"><c:out value="${group.m_sGroupName}"/></td><td><c:out value="${group.m_sGroupDescription}"/></td></tr>
  </c:forEach>
</table>
<table id="positionInfo">
  <c:forEach items="${requestScope['positionInfo']}" var="position">
  <tr class="position"><td><c:out value="${position.m_sPositionName}"/></td></tr>
  </c:forEach>
</table>
<div id="alDomains">domains: <c:forEach items="${requestScope['alDomains']}" var="domain"><span class="domain"><c:out value="${domain.domainName}"/></span> </c:forEach></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
