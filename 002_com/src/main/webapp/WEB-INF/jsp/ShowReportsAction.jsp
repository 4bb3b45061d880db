<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowReports</h1>
<div id="ReportPrivate">ReportPrivate: <c:out value="${requestScope['ReportPrivate']}"/></div>
<div id="ReportPublic">ReportPublic: <c:out value="${requestScope['ReportPublic']}"/></div>
<div id="alReports">alReports: <c:out value="${requestScope['alReports']}"/></div>
<div id="canCreateRaport">canCreateRaport: <c:out value="${requestScope['canCreateRaport']}"/></div>
<div id="type">type: <c:out value="${requestScope['type']}"/></div>
<form method="post" action="<c:url value="/ShowReports.do"/>">
  <label>type <input name="type" value="<c:out value="${param['type']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
