<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetReportList</h1>
<table id="alReports">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Access</th><th>Owner</th><th>Type</th></tr>
  <c:forEach var="r" items="${requestScope['alReports']}">
    <tr><td><c:out value="${r.id}"/></td><td><c:out value="${r.reportName}"/></td><td><c:out value="${r.reportDescr}"/></td><td><c:out value="${r.accessLevel}"/></td><td><c:out value="${r.userName}"/></td><td><c:out value="${r.reportType}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/GetReportList.do"/>">
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
