<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SystemConfig</h1>
<ul id="tabMenuItems">
<c:forEach var="tab" items="${requestScope.tabMenuItems}">
<li id="tab-${tab.key}"><a href="${pageContext.request.contextPath}${tab.linkPath}"><c:out value="${tab.label}"/></a></li>
</c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
