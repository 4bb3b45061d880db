<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditionReports</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<table id="alReportVariables">
  <tr><th>Name</th><th>View name</th><th>Position</th><th>Sort</th><th>Active</th><th>Grouped</th><th>Sum</th><th>Avg</th><th>Min</th><th>Max</th><th>Count</th></tr>
  <c:forEach var="v" items="${requestScope['alReportVariables']}"><c:if test="${not empty v.name}">
    <tr><td><c:out value="${v.name}"/></td><td><c:out value="${v.viewname}"/></td><td><c:out value="${v.position}"/></td><td><c:out value="${v.sortType}"/></td><td><c:out value="${v.active}"/></td><td><c:out value="${v.grouped}"/></td><td><c:out value="${v.sum}"/></td><td><c:out value="${v.avg}"/></td><td><c:out value="${v.min}"/></td><td><c:out value="${v.max}"/></td><td><c:out value="${v.count}"/></td></tr>
  </c:if></c:forEach>
</table>
<div id="canFilterResult">canFilterResult: <c:out value="${requestScope['canFilterResult']}"/></div>
<div id="reportId">reportId: <c:out value="${requestScope['reportId']}"/></div>
<div id="reportType">reportType: <c:out value="${requestScope['reportType']}"/></div>
<div id="showFormOnResult">showFormOnResult: <c:out value="${requestScope['showFormOnResult']}"/></div>
<c:set var="report" value="${requestScope['EditionReportsForm'].map}"/>
<form method="post" action="<c:url value="/ChangeReport.do"/>">
  <input type="hidden" name="reportId" value="<c:out value="${report.reportId}"/>"/>
  <input type="hidden" name="viewId" value="<c:out value="${report.viewId}"/>"/>
  <label>reportName <input name="reportName" value="<c:out value="${report.reportName}"/>"/></label>
  <label>reportDescr <input name="reportDescr" value="<c:out value="${report.reportDescr}"/>"/></label>
  <label>sqlQuery <textarea name="sqlQuery"><c:out value="${report.sqlQuery}"/></textarea></label>
  <label>showFormOnResult <input type="checkbox" name="showFormOnResult" <c:out value="${requestScope['showFormOnResult']}"/>/></label>
  <label>canFilterResult <input type="checkbox" name="canFilterResult" <c:out value="${requestScope['canFilterResult']}"/>/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
