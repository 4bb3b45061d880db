<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowOperationPanelElementsView</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<table id="alOperationPanelParams">
  <tr><th>Id</th><th>Name</th><th>Type</th><th>Element</th><th>Count</th><th>Position</th></tr>
  <c:forEach var="p" items="${requestScope['alOperationPanelParams']}">
    <tr><td><c:out value="${p.id}"/></td><td><c:out value="${p.name}"/></td><td><c:out value="${p.elementTypeName}"/></td><td><c:out value="${p.elementViewName}"/></td><td><c:out value="${p.elementCount}"/></td><td><c:out value="${p.position}"/></td></tr>
  </c:forEach>
</table>
<div id="operationPanelName">operationPanelName: <c:out value="${requestScope['operationPanelName']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
