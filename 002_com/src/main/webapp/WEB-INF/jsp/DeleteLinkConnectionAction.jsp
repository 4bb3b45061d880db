<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteLinkConnection</h1>
<div id="alConnections">alConnections: <c:out value="${requestScope['alConnections']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteLinkConnection.do"/>">
  <label>connectionId <input name="connectionId" value="<c:out value="${param['connectionId']}"/>"/></label>
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
