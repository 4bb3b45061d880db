<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>PrintSearchedDocuments</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
