<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeletePositionRole</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<form method="post" action="<c:url value="/DeletePositionRole.do"/>">
  <label>positionId <input name="positionId" value="<c:out value="${param['positionId']}"/>"/></label>
  <label>roleId <input name="roleId" value="<c:out value="${param['roleId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
