<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddAction</h1>
<table id="alActions">
  <tr><th>Id</th><th>Name</th><th>Source</th><th>Type</th><th>Value</th></tr>
  <c:forEach var="a" items="${requestScope['alActions']}">
    <tr><td><c:out value="${a.id}"/></td><td><c:out value="${a.actionName}"/></td><td><c:out value="${a.actionSource}"/></td><td><c:out value="${a.actionType}"/></td><td><c:out value="${a.actionValue}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/AddAction.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
