<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SystemConfig</h1>
<div id="tabMenuItems">tabMenuItems: <c:out value="${requestScope['tabMenuItems']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
