<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteProcess</h1>
<form method="post" action="<c:url value="/DeleteProcess.do"/>">
  <label>ProcessId <input name="ProcessId" value="<c:out value="${param['ProcessId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
