<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteDocClassProtection</h1>
<table id="alDocClassProtection">
  <tr><th>Document class</th><th>User</th><th>Group</th></tr>
  <c:forEach var="p" items="${requestScope['alDocClassProtection']}">
    <tr><td><c:out value="${p.docclassId}"/></td><td><c:out value="${p.userName}"/></td><td><c:out value="${p.isGroupVar}"/></td></tr>
  </c:forEach>
</table>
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
