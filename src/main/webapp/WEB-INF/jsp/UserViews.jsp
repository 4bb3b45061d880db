<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>My views</h1>
<ul class="apiList" id="myViews" data-api="<c:url value="/api/view/myViews"/>" data-text="name,description,accessLevel"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
