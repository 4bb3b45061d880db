<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Certificates</h1>
<ul class="apiList" id="certificates" data-api="<c:url value="/api/certificates"/>" data-rows="data" data-text="alias,subjectDN,toDate" data-dates="toDate"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
