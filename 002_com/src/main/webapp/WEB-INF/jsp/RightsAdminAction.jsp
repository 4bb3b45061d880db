<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>RightsAdmin</h1>
<div id="alSystemProtection">alSystemProtection: <c:out value="${requestScope['alSystemProtection']}"/></div>
<div id="isExport">isExport: <c:out value="${requestScope['isExport']}"/></div>
<div id="showCalendarRight">showCalendarRight: <c:out value="${requestScope['showCalendarRight']}"/></div>
<div id="showStatisticsRight">showStatisticsRight: <c:out value="${requestScope['showStatisticsRight']}"/></div>
<div id="showUserAccountRights">showUserAccountRights: <c:out value="${requestScope['showUserAccountRights']}"/></div>
<div id="showViewRights">showViewRights: <c:out value="${requestScope['showViewRights']}"/></div>
<form method="post" action="<c:url value="/RightsAdmin.do"/>">
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <label>type <input name="type" value="<c:out value="${param['type']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
