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
<%@ include file="/WEB-INF/jsp/taskSearchBeanForm.jspf" %>
<%@ include file="/WEB-INF/jsp/hmUserSearchVariables.jspf" %>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<%@ include file="/WEB-INF/jsp/searchBeanVar.jspf" %>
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
