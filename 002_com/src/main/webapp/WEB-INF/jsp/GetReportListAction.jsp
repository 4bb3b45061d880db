<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetReportList</h1>
<div id="alReports">alReports: <c:out value="${requestScope['alReports']}"/></div>
<form method="post" action="<c:url value="/GetReportList.do"/>">
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
