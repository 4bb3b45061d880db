<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Password policy</h1>
<ul class="apiList" id="globalPolicy" data-api="<c:url value="/api/password/policy/assignments/global"/>" data-text="profileName"></ul>
<ul class="apiList" id="groupPolicies" data-api="<c:url value="/api/password/policy/assignments"/>" data-text="groupName,profileName"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
