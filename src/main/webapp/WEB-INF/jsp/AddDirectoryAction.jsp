<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddDirectory</h1>
<%@ include file="/WEB-INF/jsp/alDirectories.jspf" %>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="continueAdd">continueAdd: <c:out value="${requestScope['continueAdd']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/AddDirectory.do"/>">
  <label>continueAdd <input name="continueAdd" value="<c:out value="${param['continueAdd']}"/>"/></label>
  <label>deviceName <input name="deviceName" value="<c:out value="${param['deviceName']}"/>"/></label>
  <label>directoryName <input name="directoryName" value="<c:out value="${param['directoryName']}"/>"/></label>
  <label>directorySize <input name="directorySize" value="<c:out value="${param['directorySize']}"/>"/></label>
  <label>directoryTreshold <input name="directoryTreshold" value="<c:out value="${param['directoryTreshold']}"/>"/></label>
  <label>rootDirectory <input name="rootDirectory" value="<c:out value="${param['rootDirectory']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
