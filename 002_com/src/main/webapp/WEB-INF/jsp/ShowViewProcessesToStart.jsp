<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowViewProcessesToStart</h1>
<div id="audit">audit: <c:out value="${requestScope['audit']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
