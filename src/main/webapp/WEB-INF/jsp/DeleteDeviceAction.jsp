<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteDevice</h1>
<table id="alDevices">
  <tr><th>Id</th><th>Name</th><th>Path</th><th>Size</th><th>Free space</th></tr>
  <c:forEach var="d" items="${requestScope['alDevices']}">
    <tr><td><c:out value="${d.id}"/></td><td><c:out value="${d.deviceName}"/></td><td><c:out value="${d.devicePath}"/></td><td><c:out value="${d.deviceSize}"/></td><td><c:out value="${d.deviceFreeSpace}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteDevice.do"/>">
  <label>deviceId <input name="deviceId" value="<c:out value="${param['deviceId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
