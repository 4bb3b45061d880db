<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>User account</h1>
<div id="SHOW_CALENDAR">SHOW_CALENDAR: <c:out value="${requestScope['SHOW_CALENDAR']}"/></div>
<ul id="tabMenuItems">
  <c:forEach items="${requestScope['tabMenuItems']}" var="tab">
  <li class="tab" id="tab-<c:out value="${tab.key}"/>"><a href="<c:url value="${tab.linkPath}"/>"><c:out value="${tab.label}"/></a></li>
  </c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
