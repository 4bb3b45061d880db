<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDetailRights</h1>
<div id="defaultTab">defaultTab: <c:out value="${requestScope['defaultTab']}"/></div>
<div id="detailRights">detailRights: <c:out value="${requestScope['detailRights']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
