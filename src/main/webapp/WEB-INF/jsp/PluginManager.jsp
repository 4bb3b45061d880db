<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Plugins</h1>
<ul class="apiList" id="plugins" data-api="<c:url value="/api/plugins"/>" data-text="key,name,version,running"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
