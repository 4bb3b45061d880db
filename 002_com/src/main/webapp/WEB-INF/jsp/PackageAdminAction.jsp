<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>PackageAdmin</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
