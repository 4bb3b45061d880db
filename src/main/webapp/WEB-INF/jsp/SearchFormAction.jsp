<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchForm</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
