<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Directories</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
