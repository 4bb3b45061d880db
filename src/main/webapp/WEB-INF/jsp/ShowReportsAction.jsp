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
<c:if test="${requestScope.ReportPrivate == 'true'}">
<ul class="typedReports" data-type="private"></ul>
<ul class="typedReports" data-type="public"></ul>
<script>
Array.prototype.forEach.call(document.querySelectorAll('ul.typedReports'), function (list) {
  fetch('<c:url value="/ShowReports.do"/>?type=' + list.getAttribute('data-type')).then(function (r) { return r.text(); })
    .then(function (page) { list.innerHTML = new DOMParser().parseFromString(page, 'text/html').getElementById('alReports').innerHTML; });
});
</script>
</c:if>
<form method="post" action="<c:url value="/ShowReports.do"/>">
  <label>type <input name="type" value="<c:out value="${param['type']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
