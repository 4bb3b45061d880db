<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Links</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
