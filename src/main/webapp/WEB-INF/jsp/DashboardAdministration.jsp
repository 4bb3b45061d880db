<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Dashboards</h1>
<ul class="apiList" id="dashboards" data-api="<c:url value="/api/dashboards/query?type=all"/>" data-rows="data" data-text="name,description"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
