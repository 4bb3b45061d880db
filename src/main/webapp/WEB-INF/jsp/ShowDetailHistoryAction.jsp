<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDetailHistory</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="activityDefId">activityDefId: <c:out value="${requestScope['activityDefId']}"/></div>
<c:set var="h" value="${requestScope['activityHistory']}"/>
<table id="activityHistory">
  <tr><th>Process</th><th>Process name</th><th>Task</th><th>Task name</th><th>User</th><th>State</th><th>Activated</th><th>Last state time</th></tr>
  <tr><td><c:out value="${h.processKey}"/></td><td><c:out value="${h.processName}"/></td><td><c:out value="${h.activityKey}"/></td><td><c:out value="${h.activityName}"/></td><td><c:out value="${h.activityUser}"/></td><td><c:out value="${h.activityStateName}"/></td><td><c:out value="${h.activityActivated}"/></td><td><c:out value="${h.activityLastStateTime}"/></td></tr>
</table>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="activityName">activityName: <c:out value="${requestScope['activityName']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="devMode">devMode: <c:out value="${requestScope['devMode']}"/></div>
<div id="packageId">packageId: <c:out value="${requestScope['packageId']}"/></div>
<div id="packageVersion">packageVersion: <c:out value="${requestScope['packageVersion']}"/></div>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="processName">processName: <c:out value="${requestScope['processName']}"/></div>
<div id="processRightKey">processRightKey: <c:out value="${requestScope['processRightKey']}"/></div>
<div id="systemParameters">systemParameters: <c:out value="${requestScope['systemParameters']}"/></div>
<div id="valdadorForm">valdadorForm: <c:out value="${requestScope['valdadorForm']}"/></div>
<div id="session-ProcessId">ProcessId: <c:out value="${sessionScope['ProcessId']}"/></div>
<div id="session-externalClick">externalClick: <c:out value="${sessionScope['externalClick']}"/></div>
<div id="session-histActivityId">histActivityId: <c:out value="${sessionScope['histActivityId']}"/></div>
<form method="post" action="<c:url value="/ShowDetailHistory.do"/>">
  <label>ProcessId <input name="ProcessId" value="<c:out value="${param['ProcessId']}"/>"/></label>
  <label>acceptanceSource <input name="acceptanceSource" value="<c:out value="${param['acceptanceSource']}"/>"/></label>
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>devMode <input name="devMode" value="<c:out value="${param['devMode']}"/>"/></label>
  <label>histActivityId <input name="histActivityId" value="<c:out value="${param['histActivityId']}"/>"/></label>
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
