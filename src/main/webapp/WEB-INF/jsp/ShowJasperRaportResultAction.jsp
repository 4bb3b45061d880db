<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowJasperRaportResult</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="reportName">reportName: <c:out value="${requestScope['reportName']}"/></div>
<div id="session-net.sf.jasperreports.j2ee.jasper_print">net.sf.jasperreports.j2ee.jasper_print: <c:out value="${sessionScope['net.sf.jasperreports.j2ee.jasper_print'].name}"/></div>
<form method="post" action="<c:url value="/ShowJasperRaportResult.do"/>">
  <label>external <input name="external" value="<c:out value="${param['external']}"/>"/></label>
  <label>reportId <input name="reportId" value="<c:out value="${param['reportId']}"/>"/></label>
  <label>reportType <input name="reportType" value="<c:out value="${param['reportType']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
