<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditionReports</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<%@ include file="/WEB-INF/jsp/alReportVariables.jspf" %>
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
