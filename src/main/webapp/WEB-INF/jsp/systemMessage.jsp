<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>System message</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
