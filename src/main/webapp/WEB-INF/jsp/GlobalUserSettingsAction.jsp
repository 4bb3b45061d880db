<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GlobalUserSettings</h1>
<ul class="apiList" id="userSettings" data-api="<c:url value="/api/user/settings/appearance"/>" data-text="laguage,pageSize,defaultViewName,notifs,emails,taskAvatar,viewAvatar,template,compactTemplate"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
