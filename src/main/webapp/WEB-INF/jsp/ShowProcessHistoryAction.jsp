<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowProcessHistory</h1>
<div id="actionName">actionName: <c:out value="${requestScope['actionName']}"/></div>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="contextPath">contextPath: <c:out value="${requestScope['contextPath']}"/></div>
<div id="contextPath1">contextPath1: <c:out value="${requestScope['contextPath1']}"/></div>
<%@ include file="/WEB-INF/jsp/menuItems.jspf" %>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="showGantt">showGantt: <c:out value="${requestScope['showGantt']}"/></div>
<div id="simulationAvailable">simulationAvailable: <c:out value="${requestScope['simulationAvailable']}"/></div>
<div id="tasks">tasks: <c:out value="${requestScope['tasks']}"/></div>
<div id="viewtasks">viewtasks: <c:out value="${requestScope['viewtasks']}"/></div>
<table id="session-activitiesHistory">
  <tr><th>Activity</th><th>Name</th><th>User</th><th>State</th><th>Activated</th><th>Last state time</th></tr>
  <c:forEach var="h" items="${sessionScope['activitiesHistory']}">
    <tr><td><c:out value="${h.activityKey}"/></td><td><c:out value="${h.activityName}"/></td><td><c:out value="${h.activityUser}"/></td><td><c:out value="${h.activityStateName}"/></td><td><c:out value="${h.activityActivated}"/></td><td><c:out value="${h.activityLastStateTime}"/></td></tr>
  </c:forEach>
</table>
<div id="session-procName">procName: <c:out value="${sessionScope['procName']}"/></div>
<form method="post" action="<c:url value="/ShowProcessHistory.do"/>">
  <label>ProcessId <input name="ProcessId" value="<c:out value="${param['ProcessId']}"/>"/></label>
  <label>srt <input name="srt" value="<c:out value="${param['srt']}"/>"/></label>
  <label>tasks <input name="tasks" value="<c:out value="${param['tasks']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
