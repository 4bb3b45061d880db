<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>E-mail configurations</h1>
<ul class="apiList" id="emailConfigurations" data-api="<c:url value="/api/email/config"/>" data-text="name,email,smtpMailServer"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
