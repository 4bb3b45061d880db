<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>System messages</h1>
<ul class="apiList" id="systemMessages" data-api="<c:url value="/api/systemMessage?start=0&amp;limit=1000"/>" data-rows="data" data-text="message,enabled"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
