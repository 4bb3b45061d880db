<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchAdvanceUserView</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<div id="acceptFromAllPages">acceptFromAllPages: <c:out value="${requestScope['acceptFromAllPages']}"/></div>
<div id="acceptManyTasks">acceptManyTasks: <c:out value="${requestScope['acceptManyTasks']}"/></div>
<div id="adminMode">adminMode: <c:out value="${requestScope['adminMode']}"/></div>
<div id="advancedSearch">advancedSearch: <c:out value="${requestScope['advancedSearch']}"/></div>
<table id="alAdditionalButtons">
  <tr><th>Button</th><th>Action</th><th>Destination</th></tr>
  <c:forEach var="b" items="${requestScope['alAdditionalButtons']}">
    <tr><td><c:out value="${b.buttonName}"/></td><td><c:out value="${b.actionName}"/></td><td><c:out value="${b.destination}"/></td></tr>
  </c:forEach>
</table>
<table id="alResult">
<c:forEach items="${requestScope['alResult']}" var="row" varStatus="status">
  <c:if test="${status.first}"><tr><th>Process</th><th>Task</th><c:forEach items="${row.alVariables}" var="cell"><th><c:out value="${empty cell.viewname ? cell.name : cell.viewname}"/></th></c:forEach></tr></c:if>
  <tr><td><c:out value="${row.processId}"/></td><td><c:out value="${row.activityId}"/></td><c:forEach items="${row.alVariables}" var="cell"><td><c:out value="${cell.displayValue}"/></td></c:forEach></tr>
</c:forEach>
</table>
<div id="confirmButton">confirmButton: <c:out value="${requestScope['confirmButton']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<%@ include file="/WEB-INF/jsp/menuItems.jspf" %>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="noPermissionEmptyResult">noPermissionEmptyResult: <c:out value="${requestScope['noPermissionEmptyResult']}"/></div>
<div id="redirectUrl">redirectUrl: <c:out value="${requestScope['redirectUrl']}"/></div>
<div id="requestSource">requestSource: <c:out value="${requestScope['requestSource']}"/></div>
<div id="resultsInOneRow">resultsInOneRow: <c:out value="${requestScope['resultsInOneRow']}"/></div>
<div id="searchId">searchId: <c:out value="${requestScope['searchId']}"/></div>
<table id="searchVariable">
  <tr><th>Name</th><th>View name</th><th>Value</th><th>Value 2</th><th>Active</th><th>Search mode</th></tr>
  <c:forEach var="v" items="${requestScope['searchVariable']}"><c:if test="${not empty v.name}">
    <tr><td><c:out value="${v.name}"/></td><td><c:out value="${v.viewname}"/></td><td><c:out value="${v.value}"/></td><td><c:out value="${v.value2}"/></td><td><c:out value="${v.active}"/></td><td><c:out value="${v.searchMode}"/></td></tr>
  </c:if></c:forEach>
</table>
<div id="showForm">showForm: <c:out value="${requestScope['showForm']}"/></div>
<div id="showFormOnResult">showFormOnResult: <c:out value="${requestScope['showFormOnResult']}"/></div>
<div id="showSearchResultOnResult">showSearchResultOnResult: <c:out value="${requestScope['showSearchResultOnResult']}"/></div>
<div id="showVariables">showVariables: <c:out value="${requestScope['showVariables']}"/></div>
<table id="variableList">
  <tr><th>Name</th><th>View name</th><th>Type</th><th>Subtype</th><th>Search mode</th></tr>
  <c:forEach var="v" items="${requestScope['variableList']}">
    <tr><td><c:out value="${v.m_sVariableName}"/></td><td><c:out value="${v.m_sVariableViewName}"/></td><td><c:out value="${v.m_sVariableType}"/></td><td><c:out value="${v.m_sSubType}"/></td><td><c:out value="${v.m_sVariableSearchMode}"/></td></tr>
  </c:forEach>
</table>
<div id="viewDescription">viewDescription: <c:out value="${requestScope['viewDescription']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<div id="viewName">viewName: <c:out value="${requestScope['viewName']}"/></div>
<div id="session-acceptFromAllPages">acceptFromAllPages: <c:out value="${sessionScope['acceptFromAllPages']}"/></div>
<div id="session-acceptManyTasks">acceptManyTasks: <c:out value="${sessionScope['acceptManyTasks']}"/></div>
<%@ include file="/WEB-INF/jsp/hmUserSearchVariables.jspf" %>
<div id="session-iAmount">iAmount: <c:out value="${sessionScope['iAmount']}"/></div>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<form method="post" action="<c:url value="/SearchAdvanceUserView.do"/>">
  <label>searchId <input name="searchId" value="<c:out value="${param['searchId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
