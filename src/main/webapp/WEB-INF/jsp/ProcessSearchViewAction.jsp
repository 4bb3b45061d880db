<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessSearchView</h1>
<form method="post" action="<c:url value="/ProcessSearchView.do"/>">
  <label>processDefId <input name="processDefId" value="<c:out value="${param['processDefId']}"/>"/></label>
  <label>viewType <input name="viewType" value="<c:out value="${param['viewType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
