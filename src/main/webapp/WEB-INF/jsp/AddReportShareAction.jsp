<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddReportShare</h1>
<table id="alSharedUser">
  <tr><th>Id</th><th>User</th><th>Group</th></tr>
  <c:forEach var="s" items="${requestScope['alSharedUser']}">
    <tr><td><c:out value="${s.id}"/></td><td><c:out value="${s.shareUserId}"/></td><td><c:out value="${s.isGroup}"/></td></tr>
  </c:forEach>
</table>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/AddReportShare.do"/>">
  <label>reportId <input name="reportId" value="<c:out value="${param['reportId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
