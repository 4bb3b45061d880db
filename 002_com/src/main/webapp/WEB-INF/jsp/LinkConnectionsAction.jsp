<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>LinkConnections</h1>
<div id="alConnections">alConnections: <c:out value="${requestScope['alConnections']}"/></div>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<div id="linkName">linkName: <c:out value="${requestScope['linkName']}"/></div>
<form method="post" action="<c:url value="/LinkConnections.do"/>">
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
