<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetParticipants</h1>
<table id="alParticipantList">
  <tr><th>Id</th><th>Name</th></tr>
  <c:forEach var="p" items="${requestScope['alParticipantList']}">
    <tr><td><c:out value="${p.id}"/></td><td><c:out value="${p.name}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/GetParticipants.do"/>">
  <label>processName <input name="processName" value="<c:out value="${param['processName']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
