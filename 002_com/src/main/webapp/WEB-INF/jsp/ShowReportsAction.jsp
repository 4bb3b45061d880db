<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowReports</h1>
<div id="ReportPrivate">ReportPrivate: <c:out value="${requestScope['ReportPrivate']}"/></div>
<div id="ReportPublic">ReportPublic: <c:out value="${requestScope['ReportPublic']}"/></div>
<ul id="alReports">
<c:forEach items="${requestScope['alReports']}" var="report">
  <li id="report-<c:out value="${report.id}"/>"><c:out value="${report.reportName}"/></li>
</c:forEach>
</ul>
<div id="canCreateRaport">canCreateRaport: <c:out value="${requestScope['canCreateRaport']}"/></div>
<div id="type">type: <c:out value="${requestScope['type']}"/></div>
<form method="post" action="<c:url value="/ShowReports.do"/>">
  <label>type <input name="type" value="<c:out value="${param['type']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
