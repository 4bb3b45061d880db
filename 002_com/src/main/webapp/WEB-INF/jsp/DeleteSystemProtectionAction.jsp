<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteSystemProtection</h1>
<div id="alSystemProtection">alSystemProtection: <c:out value="${requestScope['alSystemProtection']}"/></div>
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
