<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditionReports</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<div id="alReportVariables">alReportVariables: <c:out value="${requestScope['alReportVariables']}"/></div>
<div id="canFilterResult">canFilterResult: <c:out value="${requestScope['canFilterResult']}"/></div>
<div id="reportId">reportId: <c:out value="${requestScope['reportId']}"/></div>
<div id="reportType">reportType: <c:out value="${requestScope['reportType']}"/></div>
<div id="showFormOnResult">showFormOnResult: <c:out value="${requestScope['showFormOnResult']}"/></div>
<form method="post" action="<c:url value="/EditionReports.do"/>">
  <label>reportId <input name="reportId" value="<c:out value="${param['reportId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
