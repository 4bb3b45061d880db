<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GadgetsIntroduction</h1>
<div id="owner">owner: <c:out value="${requestScope['owner']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
