<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>PublicUserViews</h1>
<table id="alUserViews">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Access</th><th>Source</th><th>Owner</th></tr>
  <c:forEach var="v" items="${requestScope['alUserViews']}">
    <tr><td><c:out value="${v.id}"/></td><td><c:out value="${v.viewName}"/></td><td><c:out value="${v.viewDescr}"/></td><td><c:out value="${v.accessLevel}"/></td><td><c:out value="${v.source}"/></td><td><c:out value="${v.userName}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/PublicUserViews.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
