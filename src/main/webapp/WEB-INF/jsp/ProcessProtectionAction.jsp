<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessProtection</h1>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<form method="post" action="<c:url value="/ProcessProtection.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
