<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ViewUserViewsProtection</h1>
<%@ include file="/WEB-INF/jsp/alSharedUser.jspf" %>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<form method="post" action="<c:url value="/ViewUserViewsProtection.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
