<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AdvanceProcessSearch</h1>
<div id="acceptFromAllPages">acceptFromAllPages: <c:out value="${requestScope['acceptFromAllPages']}"/></div>
<div id="acceptManyTasks">acceptManyTasks: <c:out value="${requestScope['acceptManyTasks']}"/></div>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="activitiesSearch">activitiesSearch: <c:out value="${requestScope['activitiesSearch']}"/></div>
<div id="adminMode">adminMode: <c:out value="${requestScope['adminMode']}"/></div>
<div id="advancedSearch">advancedSearch: <c:out value="${requestScope['advancedSearch']}"/></div>
<div id="alAdditionalButtons">alAdditionalButtons: <c:out value="${requestScope['alAdditionalButtons']}"/></div>
<div id="alResult">alResult: <c:out value="${requestScope['alResult']}"/></div>
<div id="audit">audit: <c:out value="${requestScope['audit']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="confirmButton">confirmButton: <c:out value="${requestScope['confirmButton']}"/></div>
<div id="encodedSearchFormModel">encodedSearchFormModel: <c:out value="${requestScope['encodedSearchFormModel']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="menu">menu: <c:out value="${requestScope['menu']}"/></div>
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
