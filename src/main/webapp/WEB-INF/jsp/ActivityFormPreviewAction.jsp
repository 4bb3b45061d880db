<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ActivityFormPreview</h1>
<div id="activityDefId">activityDefId: <c:out value="${requestScope['activityDefId']}"/></div>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="activityName">activityName: <c:out value="${requestScope['activityName']}"/></div>
<div id="devMode">devMode: <c:out value="${requestScope['devMode']}"/></div>
<div id="originaltaskusername">originaltaskusername: <c:out value="${requestScope['originaltaskusername']}"/></div>
<div id="packageId">packageId: <c:out value="${requestScope['packageId']}"/></div>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="processName">processName: <c:out value="${requestScope['processName']}"/></div>
<div id="realusername">realusername: <c:out value="${requestScope['realusername']}"/></div>
<div id="systemParameters">systemParameters: <c:out value="${requestScope['systemParameters']}"/></div>
<div id="taskusername">taskusername: <c:out value="${requestScope['taskusername']}"/></div>
<div id="uuid">uuid: <c:out value="${requestScope['uuid']}"/></div>
<div id="valdadorForm">valdadorForm: <c:out value="${requestScope['valdadorForm']}"/></div>
<div id="session-domain">domain: <c:out value="${sessionScope['domain']}"/></div>
<form method="post" action="<c:url value="/ActivityFormPreview.do"/>">
  <label>activityDefId <input name="activityDefId" value="<c:out value="${param['activityDefId']}"/>"/></label>
  <label>activityName <input name="activityName" value="<c:out value="${param['activityName']}"/>"/></label>
  <label>compressed <input name="compressed" value="<c:out value="${param['compressed']}"/>"/></label>
  <label>contextMap <input name="contextMap" value="<c:out value="${param['contextMap']}"/>"/></label>
  <label>devMode <input name="devMode" value="<c:out value="${param['devMode']}"/>"/></label>
  <label>domain <input name="domain" value="<c:out value="${param['domain']}"/>"/></label>
  <label>formTemplate <input name="formTemplate" value="<c:out value="${param['formTemplate']}"/>"/></label>
  <label>numberfieldEmptyValue <input name="numberfieldEmptyValue" value="<c:out value="${param['numberfieldEmptyValue']}"/>"/></label>
  <label>packageId <input name="packageId" value="<c:out value="${param['packageId']}"/>"/></label>
  <label>processDefId <input name="processDefId" value="<c:out value="${param['processDefId']}"/>"/></label>
  <label>showButtons <input name="showButtons" value="<c:out value="${param['showButtons']}"/>"/></label>
  <label>xpdl <input name="xpdl" value="<c:out value="${param['xpdl']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
