<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddLink</h1>
<table id="alLinks">
  <tr><th>Id</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="l" items="${requestScope['alLinks']}">
    <tr><td><c:out value="${l.id}"/></td><td><c:out value="${l.name}"/></td><td><c:out value="${l.description}"/></td></tr>
  </c:forEach>
</table>
<div id="auditExtraParam">auditExtraParam: <c:out value="${requestScope['auditExtraParam']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="continueAdd">continueAdd: <c:out value="${requestScope['continueAdd']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/AddLink.do"/>">
  <label>continueAdd <input name="continueAdd" value="<c:out value="${param['continueAdd']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
