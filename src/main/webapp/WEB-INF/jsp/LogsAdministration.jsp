<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Loggers</h1>
<ul class="apiList" id="loggers" data-api="<c:url value="/api/loggers/configs"/>" data-text="name,level"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
