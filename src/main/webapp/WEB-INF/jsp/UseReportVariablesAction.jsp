<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>UseReportVariables</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<%@ include file="/WEB-INF/jsp/alReportVariables.jspf" %>
<%@ include file="/WEB-INF/jsp/alUserViews.jspf" %>
<div id="hideDefinition">hideDefinition: <c:out value="${requestScope['hideDefinition']}"/></div>
<div id="reportDescription">reportDescription: <c:out value="${requestScope['reportDescription']}"/></div>
<div id="reportId">reportId: <c:out value="${requestScope['reportId']}"/></div>
<div id="reportName">reportName: <c:out value="${requestScope['reportName']}"/></div>
<div id="reportViewId">reportViewId: <c:out value="${requestScope['reportViewId']}"/></div>
<div id="showVariables">showVariables: <c:out value="${requestScope['showVariables']}"/></div>
<div id="session-hmReportVariables">hmReportVariables: <c:out value="${sessionScope['hmReportVariables']}"/></div>
<div id="session-m_bExternalReport">m_bExternalReport: <c:out value="${sessionScope['m_bExternalReport']}"/></div>
<form method="post" action="<c:url value="/UseReportVariables.do"/>">
  <label>reportId <input name="reportId" value="<c:out value="${param['reportId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
