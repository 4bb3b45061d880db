<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteDocClassProtection</h1>
<%@ include file="/WEB-INF/jsp/alDocClassProtection.jspf" %>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="protectionSource">protectionSource: <c:out value="${requestScope['protectionSource']}"/></div>
<form method="post" action="<c:url value="/DeleteDocClassProtection.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>isGroup <input name="isGroup" value="<c:out value="${param['isGroup']}"/>"/></label>
  <label>protectionSource <input name="protectionSource" value="<c:out value="${param['protectionSource']}"/>"/></label>
  <label>userName <input name="userName" value="<c:out value="${param['userName']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
