<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ReportFilter</h1>
<table id="alResult">
<c:forEach items="${requestScope['alResult']}" var="row" varStatus="status">
  <c:if test="${status.first}"><tr><c:forEach items="${row.variables}" var="cell"><th><c:out value="${cell.displayName}"/></th></c:forEach></tr></c:if>
  <tr><c:forEach items="${row.variables}" var="cell"><td><c:out value="${cell.displayValue}"/></td></c:forEach></tr>
</c:forEach>
</table>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="canFilter">canFilter: <c:out value="${requestScope['canFilter']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<table id="filter">
  <tr><th>Name</th><th>Value</th></tr>
  <c:forEach var="f" items="${requestScope['filter']}">
    <tr><td><c:out value="${f.name}"/></td><td><c:out value="${f.value}"/></td></tr>
  </c:forEach>
</table>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="reportName">reportName: <c:out value="${requestScope['reportName']}"/></div>
<div id="showForm">showForm: <c:out value="${requestScope['showForm']}"/></div>
<div id="session-report">report: <c:out value="${sessionScope['report'].name()}"/> <c:out value="${sessionScope['report'].description()}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
