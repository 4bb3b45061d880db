<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>LinkProtection</h1>
<table id="alLinkProtection">
  <tr><th>User</th><th>Group</th><th>Rights</th></tr>
  <c:forEach var="p" items="${requestScope['alLinkProtection']}">
    <tr><td><c:out value="${p.userName}"/></td><td><c:out value="${p.isGroup}"/></td><td><c:out value="${p.rightLevel}"/></td></tr>
  </c:forEach>
</table>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<div id="linkName">linkName: <c:out value="${requestScope['linkName']}"/></div>
<form method="post" action="<c:url value="/LinkProtection.do"/>">
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
