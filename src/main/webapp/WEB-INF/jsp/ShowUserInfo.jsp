<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>User information</h1>
<ul class="apiList" id="userInfo" data-api="<c:url value="/api/users/current"/>" data-text="userName,fullName,email,number"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
