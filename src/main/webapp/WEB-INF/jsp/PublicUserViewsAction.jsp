<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>PublicUserViews</h1>
<%@ include file="/WEB-INF/jsp/alUserViews.jspf" %>
<form method="post" action="<c:url value="/PublicUserViews.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
