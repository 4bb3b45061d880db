<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Calendar shares</h1>
<ul class="apiList" id="calendarShares" data-api="<c:url value="/api/calendar/shares?start=0&amp;limit=1000"/>" data-rows="data" data-text="shareResourceId,isGroup"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
