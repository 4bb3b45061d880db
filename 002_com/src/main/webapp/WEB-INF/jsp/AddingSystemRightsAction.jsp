<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingSystemRights</h1>
<div id="mainRights">mainRights: <c:out value="${requestScope['mainRights']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
