<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddUsersFromGroupToGroup</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/userList.jspf" %>
<form method="post" action="<c:url value="/AddUsersFromGroupToGroup.do"/>">
  <label>groupId <input name="groupId" value="<c:out value="${param['groupId']}"/>"/></label>
  <label>sourceGroupName <input name="sourceGroupName" value="<c:out value="${param['sourceGroupName']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
