<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowReportParameters</h1>
<%@ include file="/WEB-INF/jsp/alReportVariables.jspf" %>
<div id="reportId">reportId: <c:out value="${requestScope['reportId']}"/></div>
<div id="reportType">reportType: <c:out value="${requestScope['reportType']}"/></div>
<div id="showParameters">showParameters: <c:out value="${requestScope['showParameters']}"/></div>
<form method="post" action="<c:url value="/ShowReportParameters.do"/>">
  <label>reportId <input name="reportId" value="<c:out value="${param['reportId']}"/>"/></label>
  <label>reportType <input name="reportType" value="<c:out value="${param['reportType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
