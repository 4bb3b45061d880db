<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>NewViews</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
