<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchTask</h1>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="searchTasks">searchTasks: <c:out value="${requestScope['searchTasks']}"/></div>
<div id="taskSearchBeanForm">taskSearchBeanForm: <c:out value="${requestScope['taskSearchBeanForm']}"/></div>
<div id="session-hmUserSearchVariables">hmUserSearchVariables: <c:out value="${sessionScope['hmUserSearchVariables']}"/></div>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<div id="session-searchBeanVar">searchBeanVar: <c:out value="${sessionScope['searchBeanVar']}"/></div>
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
