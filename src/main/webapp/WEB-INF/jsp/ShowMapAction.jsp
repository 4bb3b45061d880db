<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowMap</h1>
<div id="activityDefId">activityDefId: <c:out value="${requestScope['activityDefId']}"/></div>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="currentActivityMapAvailable">currentActivityMapAvailable: <c:out value="${requestScope['currentActivityMapAvailable']}"/></div>
<div id="imageSize">imageSize: <c:out value="${requestScope['imageSize']}"/></div>
<div id="packageId">packageId: <c:out value="${requestScope['packageId']}"/></div>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="pweMode">pweMode: <c:out value="${requestScope['pweMode']}"/></div>
<form method="post" action="<c:url value="/ShowMap.do"/>">
  <label>activityDefId <input name="activityDefId" value="<c:out value="${param['activityDefId']}"/>"/></label>
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>imageSize <input name="imageSize" value="<c:out value="${param['imageSize']}"/>"/></label>
  <label>packageId <input name="packageId" value="<c:out value="${param['packageId']}"/>"/></label>
  <label>processDefId <input name="processDefId" value="<c:out value="${param['processDefId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
