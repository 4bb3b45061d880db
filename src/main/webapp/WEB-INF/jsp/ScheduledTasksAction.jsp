<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ScheduledTasks</h1>
<ul class="apiList" id="scheduledTasks" data-api="<c:url value="/api/scheduledtasks?category=all"/>" data-rows="data" data-text="name,desc,className,methodName,active,nextRun"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
