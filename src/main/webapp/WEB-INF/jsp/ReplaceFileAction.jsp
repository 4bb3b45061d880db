<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ReplaceFile</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
