<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>CreateProcess</h1>
<form method="post" action="<c:url value="/CreateProcess.do"/>">
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
