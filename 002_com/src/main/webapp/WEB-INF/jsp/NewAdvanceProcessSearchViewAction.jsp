<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>NewAdvanceProcessSearchView</h1>
<div id="searchId">searchId: <c:out value="${requestScope['searchId']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<form method="post" action="<c:url value="/NewAdvanceProcessSearchView.do"/>">
  <label>searchId <input name="searchId" value="<c:out value="${param['searchId']}"/>"/></label>
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
