<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProtectionUserViews</h1>
<%@ include file="/WEB-INF/jsp/alSharedUser.jspf" %>
<table id="alVariableDistinguish">
  <tr><th>Id</th><th>Variable</th><th>Name</th><th>Value</th><th>Color</th><th>Background</th><th>Image</th></tr>
  <c:forEach var="d" items="${requestScope['alVariableDistinguish']}">
    <tr><td><c:out value="${d.id}"/></td><td><c:out value="${d.variableId}"/></td><td><c:out value="${d.variableName}"/></td><td><c:out value="${d.variableValue}"/></td><td><c:out value="${d.color}"/></td><td><c:out value="${d.backgroundColor}"/></td><td><c:out value="${d.imagePath}"/></td></tr>
  </c:forEach>
</table>
<table id="comparators">
  <tr><th>Id</th><th>Name</th></tr>
  <c:forEach var="c" items="${requestScope['comparators']}">
    <tr><td><c:out value="${c.id}"/></td><td><c:out value="${c.name}"/></td></tr>
  </c:forEach>
</table>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<form method="post" action="<c:url value="/ProtectionUserViews.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
