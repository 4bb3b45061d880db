<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessPreviewTab</h1>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="pweMode">pweMode: <c:out value="${requestScope['pweMode']}"/></div>
<form method="post" action="<c:url value="/ProcessPreviewTab.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
