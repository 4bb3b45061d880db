<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EnsmallImage</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="imageSize">imageSize: <c:out value="${requestScope['imageSize']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<form method="post" action="<c:url value="/EnsmallImage.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>imageSize <input name="imageSize" value="<c:out value="${param['imageSize']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
