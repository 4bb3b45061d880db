<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>FilterViews</h1>
<table id="alUserViews">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Access</th><th>Source</th><th>Owner</th></tr>
  <c:forEach var="v" items="${requestScope['alUserViews']}">
    <tr><td><c:out value="${v.id}"/></td><td><c:out value="${v.viewName}"/></td><td><c:out value="${v.viewDescr}"/></td><td><c:out value="${v.accessLevel}"/></td><td><c:out value="${v.source}"/></td><td><c:out value="${v.userName}"/></td></tr>
  </c:forEach>
</table>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="showAllViews">showAllViews: <c:out value="${requestScope['showAllViews']}"/></div>
<form method="post" action="<c:url value="/FilterViews.do"/>">
  <label>keyupFiltering <input name="keyupFiltering" value="<c:out value="${param['keyupFiltering']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
