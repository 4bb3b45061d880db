<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ViewUserViewsProtection</h1>
<div id="alSharedUser">alSharedUser: <c:out value="${requestScope['alSharedUser']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<form method="post" action="<c:url value="/ViewUserViewsProtection.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
