<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Admin</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
