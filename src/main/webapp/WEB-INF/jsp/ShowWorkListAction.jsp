<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowWorkList</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<table id="assignments">
  <tr><th>Process</th><th>Process name</th><th>Description</th><th>Task</th><th>Task name</th><th>Started</th></tr>
  <c:forEach var="a" items="${requestScope['assignments']}">
    <tr><td><c:out value="${a.processId}"/></td><td><c:out value="${a.processName}"/></td><td><c:out value="${a.processDescription}"/></td><td><c:out value="${a.activityId}"/></td><td><c:out value="${a.activityName}"/></td><td><c:out value="${a.startTime}"/></td></tr>
  </c:forEach>
</table>
<ul class="apiList" id="tasks" data-api="<c:url value="/api/activities/advanced/my/open/${empty sessionScope['activityState'] ? 'open' : sessionScope['activityState']}"/>"
    data-rows="data" data-text="processName,activityName,processDescription,activityDate" data-dates="activityDate"
    data-link="<c:url value="/ProcesActivity.do"/>?activityId={activityId}&amp;processKey={processId}"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="realusername">realusername: <c:out value="${requestScope['realusername']}"/></div>
<div id="session-activityState">activityState: <c:out value="${sessionScope['activityState']}"/></div>
<div id="session-externalClick">externalClick: <c:out value="${sessionScope['externalClick']}"/></div>
<div id="session-refreshActivities">refreshActivities: <c:out value="${sessionScope['refreshActivities']}"/></div>
<form method="post" action="<c:url value="/ShowWorkList.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>activityState <input name="activityState" value="<c:out value="${param['activityState']}"/>"/></label>
  <label>date <input name="date" value="<c:out value="${param['date']}"/>"/></label>
  <label>procName <input name="procName" value="<c:out value="${param['procName']}"/>"/></label>
  <label>processKey <input name="processKey" value="<c:out value="${param['processKey']}"/>"/></label>
  <label>redirect <input name="redirect" value="<c:out value="${param['redirect']}"/>"/></label>
  <label>refreshActivities <input name="refreshActivities" value="<c:out value="${param['refreshActivities']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
