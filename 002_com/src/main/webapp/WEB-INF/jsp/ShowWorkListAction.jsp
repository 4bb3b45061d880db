<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowWorkList</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="assignments">assignments: <c:out value="${requestScope['assignments']}"/></div>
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
