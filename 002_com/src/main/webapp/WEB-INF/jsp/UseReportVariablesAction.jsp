<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>UseReportVariables</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<table id="alReportVariables">
  <tr><th>Name</th><th>View name</th><th>Position</th><th>Sort</th><th>Active</th><th>Grouped</th><th>Sum</th><th>Avg</th><th>Min</th><th>Max</th><th>Count</th></tr>
  <c:forEach var="v" items="${requestScope['alReportVariables']}"><c:if test="${not empty v.name}">
    <tr><td><c:out value="${v.name}"/></td><td><c:out value="${v.viewname}"/></td><td><c:out value="${v.position}"/></td><td><c:out value="${v.sortType}"/></td><td><c:out value="${v.active}"/></td><td><c:out value="${v.grouped}"/></td><td><c:out value="${v.sum}"/></td><td><c:out value="${v.avg}"/></td><td><c:out value="${v.min}"/></td><td><c:out value="${v.max}"/></td><td><c:out value="${v.count}"/></td></tr>
  </c:if></c:forEach>
</table>
<table id="alUserViews">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Access</th><th>Source</th><th>Owner</th></tr>
  <c:forEach var="v" items="${requestScope['alUserViews']}">
    <tr><td><c:out value="${v.id}"/></td><td><c:out value="${v.viewName}"/></td><td><c:out value="${v.viewDescr}"/></td><td><c:out value="${v.accessLevel}"/></td><td><c:out value="${v.source}"/></td><td><c:out value="${v.userName}"/></td></tr>
  </c:forEach>
</table>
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
