<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowViewVariables</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<%@ include file="/WEB-INF/jsp/alReportVariables.jspf" %>
<div id="reportName">reportName: <c:out value="${requestScope['reportName']}"/></div>
<form method="post" action="<c:url value="/ShowViewVariables.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
