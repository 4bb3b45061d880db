<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Data sources</h1>
<ul class="apiList" id="dataSources" data-api="<c:url value="/api/datasources"/>" data-rows="data" data-text="id,name,type"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
