<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowCalendar</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<table id="procColorList">
  <tr><th>Process</th><th>Color</th></tr>
  <c:forEach var="l" items="${requestScope['procColorList']}">
    <tr><td><c:out value="${l.processName}"/></td><td><c:out value="${l.color}"/></td></tr>
  </c:forEach>
</table>
<div id="userName">userName: <c:out value="${requestScope['userName']}"/></div>
<div id="session-CalendarUser">CalendarUser: <c:out value="${sessionScope['CalendarUser']}"/></div>
<div id="session-TaskMask">TaskMask: <c:out value="${sessionScope['TaskMask']}"/></div>
<div id="session-calendarUser">calendarUser: <c:out value="${sessionScope['calendarUser']}"/></div>
<div id="session-showFutureTasksOption">showFutureTasksOption: <c:out value="${sessionScope['showFutureTasksOption']}"/></div>
<div id="session-userList">userList: <c:out value="${sessionScope['userList']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
