<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchTask</h1>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<table id="searchTasks">
  <tr><th>Process</th><th>Name</th><th>Task</th><th>Task name</th><th>User</th><th>State</th><th>Activated</th><th>Deadline</th></tr>
  <c:forEach var="t" items="${requestScope['searchTasks']}">
    <tr><td><c:out value="${t.processKey}"/></td><td><c:out value="${t.processName}"/></td><td><c:out value="${t.activityKey}"/></td><td><c:out value="${t.activityName}"/></td><td><c:out value="${t.activityUser}"/></td><td><c:out value="${t.activityStateName}"/></td><td><c:out value="${t.activityActivated}"/></td><td><c:out value="${t.deadline}"/></td></tr>
  </c:forEach>
</table>
<c:set var="f" value="${requestScope['taskSearchBeanForm']}"/>
<table id="taskSearchBeanForm">
  <tr><th>Task</th><th>Task state</th><th>User</th><th>Process type</th><th>Process</th><th>Description</th><th>Initiator</th><th>State</th></tr>
  <tr><td><c:out value="${f.taskName}"/></td><td><c:out value="${f.taskStatus}"/></td><td><c:out value="${f.taskUser}"/></td><td><c:out value="${f.procType}"/></td><td><c:out value="${f.procName}"/></td><td><c:out value="${f.procDescr}"/></td><td><c:out value="${f.procInitiator}"/></td><td><c:out value="${f.procStatus}"/></td></tr>
</table>
<table id="session-hmUserSearchVariables">
  <tr><th>Name</th><th>Value</th><th>Operator</th><th>Show</th></tr>
  <c:forEach var="e" items="${sessionScope['hmUserSearchVariables']}">
    <tr><td><c:out value="${e.value.SVariableName}"/></td><td><c:out value="${e.value.SVariableValue}"/></td><td><c:out value="${e.value.SVariableOperator}"/></td><td><c:out value="${e.value.SVariableShow}"/></td></tr>
  </c:forEach>
</table>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<c:set var="f" value="${sessionScope['searchBeanVar']}"/><c:set var="f" value="${f['class'].simpleName == 'DynaActionForm' ? f.map : f}"/>
<table id="session-searchBeanVar">
  <tr><th>Process type</th><th>Process</th><th>Description</th><th>Initiator</th><th>State</th><th>Started</th><th>Finished</th></tr>
  <tr><td><c:out value="${f.procType}"/></td><td><c:out value="${f.procName}"/></td><td><c:out value="${f.procDescr}"/></td><td><c:out value="${f.procInitiator}"/></td><td><c:out value="${f.procStatus}"/></td><td><c:out value="${f.procStart}"/></td><td><c:out value="${f.procFinish}"/></td></tr>
</table>
<form method="post" action="<c:url value="/SearchTask.do"/>">
  <label>actNames <input name="actNames" value="<c:out value="${param['actNames']}"/>"/></label>
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>calendarUsername <input name="calendarUsername" value="<c:out value="${param['calendarUsername']}"/>"/></label>
  <label>date <input name="date" value="<c:out value="${param['date']}"/>"/></label>
  <label>procName <input name="procName" value="<c:out value="${param['procName']}"/>"/></label>
  <label>procTaskType <input name="procTaskType" value="<c:out value="${param['procTaskType']}"/>"/></label>
  <label>processKey <input name="processKey" value="<c:out value="${param['processKey']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
