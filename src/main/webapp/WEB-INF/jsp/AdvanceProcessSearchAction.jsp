<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AdvanceProcessSearch</h1>
<div id="acceptFromAllPages">acceptFromAllPages: <c:out value="${requestScope['acceptFromAllPages']}"/></div>
<div id="acceptManyTasks">acceptManyTasks: <c:out value="${requestScope['acceptManyTasks']}"/></div>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="activitiesSearch">activitiesSearch: <c:out value="${requestScope['activitiesSearch']}"/></div>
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
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="confirmButton">confirmButton: <c:out value="${requestScope['confirmButton']}"/></div>
<div id="encodedSearchFormModel">encodedSearchFormModel: <c:out value="${requestScope['encodedSearchFormModel']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<%@ include file="/WEB-INF/jsp/menuItems.jspf" %>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="operation_source">operation_source: <c:out value="${requestScope['operation_source']}"/></div>
<div id="redirectUrl">redirectUrl: <c:out value="${requestScope['redirectUrl']}"/></div>
<div id="resultsInOneRow">resultsInOneRow: <c:out value="${requestScope['resultsInOneRow']}"/></div>
<div id="searchId">searchId: <c:out value="${requestScope['searchId']}"/></div>
<div id="showForm">showForm: <c:out value="${requestScope['showForm']}"/></div>
<div id="showFormOnResult">showFormOnResult: <c:out value="${requestScope['showFormOnResult']}"/></div>
<div id="showSearchResultOnResult">showSearchResultOnResult: <c:out value="${requestScope['showSearchResultOnResult']}"/></div>
<div id="viewName">viewName: <c:out value="${requestScope['viewName']}"/></div>
<form method="post" action="<c:url value="/AdvanceProcessSearch.do"/>">
  <label>searchFormModel <input name="searchFormModel" value="<c:out value="${param['searchFormModel']}"/>"/></label>
  <label>searchId <input name="searchId" value="<c:out value="${param['searchId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
