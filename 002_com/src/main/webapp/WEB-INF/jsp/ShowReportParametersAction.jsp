<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowReportParameters</h1>
<table id="alReportVariables">
  <tr><th>Name</th><th>View name</th><th>Position</th><th>Sort</th><th>Active</th><th>Grouped</th><th>Sum</th><th>Avg</th><th>Min</th><th>Max</th><th>Count</th></tr>
  <c:forEach var="v" items="${requestScope['alReportVariables']}"><c:if test="${not empty v.name}">
    <tr><td><c:out value="${v.name}"/></td><td><c:out value="${v.viewname}"/></td><td><c:out value="${v.position}"/></td><td><c:out value="${v.sortType}"/></td><td><c:out value="${v.active}"/></td><td><c:out value="${v.grouped}"/></td><td><c:out value="${v.sum}"/></td><td><c:out value="${v.avg}"/></td><td><c:out value="${v.min}"/></td><td><c:out value="${v.max}"/></td><td><c:out value="${v.count}"/></td></tr>
  </c:if></c:forEach>
</table>
<div id="reportId">reportId: <c:out value="${requestScope['reportId']}"/></div>
<div id="reportType">reportType: <c:out value="${requestScope['reportType']}"/></div>
<div id="showParameters">showParameters: <c:out value="${requestScope['showParameters']}"/></div>
<form method="post" action="<c:url value="/ShowReportParameters.do"/>">
  <label>reportId <input name="reportId" value="<c:out value="${param['reportId']}"/>"/></label>
  <label>reportType <input name="reportType" value="<c:out value="${param['reportType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
