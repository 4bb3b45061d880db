<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteProcess</h1>
<div id="audit">audit: <c:out value="${requestScope['audit']}"/></div>
<form method="post" action="<c:url value="/DeleteProcess.do"/>">
  <label>ProcessId <input name="ProcessId" value="<c:out value="${param['ProcessId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
