<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddSystemProtection</h1>
<table id="alSystemProtection">
  <tr><th>User</th><th>Group</th><th>Modules</th></tr>
  <c:forEach var="right" items="${requestScope['alSystemProtection']}">
    <tr><td><c:out value="${right.userName}"/></td><td><c:out value="${right.isGroupVar}"/></td><td><c:forEach items="${right.modules}" var="module"><c:out value="${module}"/>; </c:forEach></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="continueAdd">continueAdd: <c:out value="${requestScope['continueAdd']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="showCalendarRight">showCalendarRight: <c:out value="${requestScope['showCalendarRight']}"/></div>
<div id="showMessage">showMessage: <c:out value="${requestScope['showMessage']}"/></div>
<div id="showUserAccountRights">showUserAccountRights: <c:out value="${requestScope['showUserAccountRights']}"/></div>
<div id="showViewRights">showViewRights: <c:out value="${requestScope['showViewRights']}"/></div>
<form method="post" action="<c:url value="/AddSystemProtection.do"/>">
  <label>continueAdd <input name="continueAdd" value="<c:out value="${param['continueAdd']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
