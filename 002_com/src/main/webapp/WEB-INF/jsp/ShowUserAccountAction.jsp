<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowUserAccount</h1>
<div id="SHOW_CALENDAR">SHOW_CALENDAR: <c:out value="${requestScope['SHOW_CALENDAR']}"/></div>
<div id="tabMenuItems">tabMenuItems: <c:out value="${requestScope['tabMenuItems']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
