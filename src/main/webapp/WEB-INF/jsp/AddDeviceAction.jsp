<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddDevice</h1>
<table id="alDevices">
  <tr><th>Id</th><th>Name</th><th>Path</th><th>Size</th><th>Free space</th></tr>
  <c:forEach var="d" items="${requestScope['alDevices']}">
    <tr><td><c:out value="${d.id}"/></td><td><c:out value="${d.deviceName}"/></td><td><c:out value="${d.devicePath}"/></td><td><c:out value="${d.deviceSize}"/></td><td><c:out value="${d.deviceFreeSpace}"/></td></tr>
  </c:forEach>
</table>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="continueAdd">continueAdd: <c:out value="${requestScope['continueAdd']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/AddDevice.do"/>">
  <label>continueAdd <input name="continueAdd" value="<c:out value="${param['continueAdd']}"/>"/></label>
  <label>deviceName <input name="deviceName" value="<c:out value="${param['deviceName']}"/>"/></label>
  <label>devicePath <input name="devicePath" value="<c:out value="${param['devicePath']}"/>"/></label>
  <label>deviceSize <input name="deviceSize" value="<c:out value="${param['deviceSize']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
