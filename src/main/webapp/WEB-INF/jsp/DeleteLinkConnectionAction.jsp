<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteLinkConnection</h1>
<table id="alConnections">
  <tr><th>Id</th><th>Link index</th><th>Document class</th><th>Document class index</th></tr>
  <c:forEach var="c" items="${requestScope['alConnections']}">
    <tr><td><c:out value="${c.id}"/></td><td><c:out value="${c.linkIndex.name}"/></td><td><c:out value="${c.documentClass.name}"/></td><td><c:out value="${c.documentClassIndex.name}"/></td></tr>
  </c:forEach>
</table>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteLinkConnection.do"/>">
  <label>connectionId <input name="connectionId" value="<c:out value="${param['connectionId']}"/>"/></label>
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
