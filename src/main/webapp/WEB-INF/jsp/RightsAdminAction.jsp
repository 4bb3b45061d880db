<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>RightsAdmin</h1>
<table id="alSystemProtection">
<c:forEach items="${requestScope.alSystemProtection}" var="right">
  <c:choose>
    <c:when test="${param.type == 'table'}">
      <tr><td><c:out value="${right.userName}"/></td><td><c:out value="${right.isGroupVar}"/></td><td><c:out value="${right.moduleName}"/></td><td><c:out value="${right.moduleViewName}"/></td></tr>
    </c:when>
    <c:otherwise>
      <tr><td><c:out value="${right.userName}"/></td><td><c:out value="${right.isGroupVar}"/></td><td><c:forEach items="${right.modules}" var="module"><c:out value="${module}"/>; </c:forEach></td></tr>
    </c:otherwise>
  </c:choose>
</c:forEach>
</table>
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
