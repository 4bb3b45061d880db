<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DocumentViews</h1>
<div id="processTypeId">processTypeId: <c:out value="${requestScope['processTypeId']}"/></div>
<form method="post" action="<c:url value="/DocumentViews.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
