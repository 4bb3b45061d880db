<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ScheduledTasks</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
