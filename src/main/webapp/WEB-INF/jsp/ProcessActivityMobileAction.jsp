<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessActivityMobile</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="activityDefId">activityDefId: <c:out value="${requestScope['activityDefId']}"/></div>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="activityName">activityName: <c:out value="${requestScope['activityName']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="devMode">devMode: <c:out value="${requestScope['devMode']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="originaltaskusername">originaltaskusername: <c:out value="${requestScope['originaltaskusername']}"/></div>
<div id="packageId">packageId: <c:out value="${requestScope['packageId']}"/></div>
<div id="packageVersion">packageVersion: <c:out value="${requestScope['packageVersion']}"/></div>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="processName">processName: <c:out value="${requestScope['processName']}"/></div>
<div id="processRightKey">processRightKey: <c:out value="${requestScope['processRightKey']}"/></div>
<div id="realusername">realusername: <c:out value="${requestScope['realusername']}"/></div>
<div id="redirect">redirect: <c:out value="${requestScope['redirect']}"/></div>
<div id="systemParameters">systemParameters: <c:out value="${requestScope['systemParameters']}"/></div>
<div id="taskusername">taskusername: <c:out value="${requestScope['taskusername']}"/></div>
<div id="valdadorForm">valdadorForm: <c:out value="${requestScope['valdadorForm']}"/></div>
<form method="post" action="<c:url value="/ProcessActivityMobile.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>devMode <input name="devMode" value="<c:out value="${param['devMode']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>redirect <input name="redirect" value="<c:out value="${param['redirect']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
