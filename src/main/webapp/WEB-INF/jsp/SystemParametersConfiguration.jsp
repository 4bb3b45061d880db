<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>System parameters</h1>
<ul class="apiList" id="systemParameters" data-api="<c:url value="/api/system/parameters/all"/>" data-rows="systemParameters" data-text="parameterKey,value"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
