<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteProcessProtection</h1>
<ul id="alProcessProtection"><c:forEach var="r" items="${requestScope.alProcessProtection}"><li><c:out value="${r.userName}|${r.global}|${r.view}|${r.create}"/></li></c:forEach></ul>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteProcessProtection.do"/>">
  <label>isGroup <input name="isGroup" value="<c:out value="${param['isGroup']}"/>"/></label>
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>userId <input name="userId" value="<c:out value="${param['userId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
