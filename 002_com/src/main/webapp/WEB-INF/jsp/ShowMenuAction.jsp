<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowMenu</h1>
<div id="alMenuItems">alMenuItems: <c:out value="${requestScope['alMenuItems']}"/></div>
<div id="primaryMenuItems">primaryMenuItems: <c:out value="${requestScope['primaryMenuItems']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
