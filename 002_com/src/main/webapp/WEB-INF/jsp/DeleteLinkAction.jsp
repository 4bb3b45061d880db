<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteLink</h1>
<table id="alLinks">
  <tr><th>Id</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="l" items="${requestScope['alLinks']}">
    <tr><td><c:out value="${l.id}"/></td><td><c:out value="${l.name}"/></td><td><c:out value="${l.description}"/></td></tr>
  </c:forEach>
</table>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteLink.do"/>">
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
