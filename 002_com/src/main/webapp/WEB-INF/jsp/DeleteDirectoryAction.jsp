<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteDirectory</h1>
<table id="alDirectories">
  <tr><th>Id</th><th>Name</th><th>Size</th><th>Threshold</th><th>Free space</th></tr>
  <c:forEach var="d" items="${requestScope['alDirectories']}">
    <tr><td><c:out value="${d.id}"/></td><td><c:out value="${d.directoryName}"/></td><td><c:out value="${d.directorySize}"/></td><td><c:out value="${d.directoryThreshold}"/></td><td><c:out value="${d.directoryFreeSpace}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteDirectory.do"/>">
  <label>directoryId <input name="directoryId" value="<c:out value="${param['directoryId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
