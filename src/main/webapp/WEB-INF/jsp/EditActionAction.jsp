<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditAction</h1>
<div id="actionId">actionId: <c:out value="${requestScope['actionId']}"/></div>
<div id="actionURL">actionURL: <c:out value="${requestScope['actionURL']}"/></div>
<c:set var="f" value="${requestScope['addActionForm']}"/>
<table id="addActionForm">
  <tr><th>Id</th><th>Name</th><th>Source</th><th>Type</th><th>URL</th><th>Process</th><th>Values</th><th>For new version</th></tr>
  <tr><td><c:out value="${f.actionId}"/></td><td><c:out value="${f.actionName}"/></td><td><c:out value="${f.actionSource}"/></td><td><c:out value="${f.actionType}"/></td><td><c:out value="${f.actionURL}"/></td><td><c:out value="${f.actionProcess}"/></td><td><c:out value="${f.values}"/></td><td><c:out value="${f.invokeForNewVersion}"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/alIndecies.jspf" %>
<table id="alVariables">
  <tr><th>Name</th><th>View name</th><th>Type</th></tr>
  <c:forEach var="v" items="${requestScope['alVariables']}">
    <tr><td><c:out value="${v.m_sVariableName}"/></td><td><c:out value="${v.m_sVariableViewName}"/></td><td><c:out value="${v.m_sVariableType}"/></td></tr>
  </c:forEach>
</table>
<table id="procTypes">
  <tr><th>Id</th><th>Name</th><th>Version</th></tr>
  <c:forEach var="t" items="${requestScope['procTypes']}">
    <tr><td><c:out value="${t.SProcTypeId}"/></td><td><c:out value="${t.SProcTypeName}"/></td><td><c:out value="${t.SVersion}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/EditAction.do"/>">
  <label>actionId <input name="actionId" value="<c:out value="${param['actionId']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
