<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteSystemProtection</h1>
<table id="alSystemProtection">
  <tr><th>User</th><th>Group</th><th>Module</th><th>Module name</th></tr>
  <c:forEach var="right" items="${requestScope['alSystemProtection']}">
    <tr><td><c:out value="${right.userName}"/></td><td><c:out value="${right.isGroupVar}"/></td><td><c:out value="${right.moduleName}"/></td><td><c:out value="${right.moduleViewName}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteSystemProtection.do"/>">
  <label>isGroup <input name="isGroup" value="<c:out value="${param['isGroup']}"/>"/></label>
  <label>moduleId <input name="moduleId" value="<c:out value="${param['moduleId']}"/>"/></label>
  <label>userId <input name="userId" value="<c:out value="${param['userId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
