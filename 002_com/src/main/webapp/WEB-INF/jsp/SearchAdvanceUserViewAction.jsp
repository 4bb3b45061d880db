<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchAdvanceUserView</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<div id="acceptFromAllPages">acceptFromAllPages: <c:out value="${requestScope['acceptFromAllPages']}"/></div>
<div id="acceptManyTasks">acceptManyTasks: <c:out value="${requestScope['acceptManyTasks']}"/></div>
<div id="adminMode">adminMode: <c:out value="${requestScope['adminMode']}"/></div>
<div id="advancedSearch">advancedSearch: <c:out value="${requestScope['advancedSearch']}"/></div>
<div id="alAdditionalButtons">alAdditionalButtons: <c:out value="${requestScope['alAdditionalButtons']}"/></div>
<div id="alResult">alResult: <c:out value="${requestScope['alResult']}"/></div>
<div id="confirmButton">confirmButton: <c:out value="${requestScope['confirmButton']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="menu">menu: <c:out value="${requestScope['menu']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="noPermissionEmptyResult">noPermissionEmptyResult: <c:out value="${requestScope['noPermissionEmptyResult']}"/></div>
<div id="redirectUrl">redirectUrl: <c:out value="${requestScope['redirectUrl']}"/></div>
<div id="requestSource">requestSource: <c:out value="${requestScope['requestSource']}"/></div>
<div id="resultsInOneRow">resultsInOneRow: <c:out value="${requestScope['resultsInOneRow']}"/></div>
<div id="searchId">searchId: <c:out value="${requestScope['searchId']}"/></div>
<div id="searchVariable">searchVariable: <c:out value="${requestScope['searchVariable']}"/></div>
<div id="showForm">showForm: <c:out value="${requestScope['showForm']}"/></div>
<div id="showFormOnResult">showFormOnResult: <c:out value="${requestScope['showFormOnResult']}"/></div>
<div id="showSearchResultOnResult">showSearchResultOnResult: <c:out value="${requestScope['showSearchResultOnResult']}"/></div>
<div id="showVariables">showVariables: <c:out value="${requestScope['showVariables']}"/></div>
<div id="variableList">variableList: <c:out value="${requestScope['variableList']}"/></div>
<div id="viewDescription">viewDescription: <c:out value="${requestScope['viewDescription']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<div id="viewName">viewName: <c:out value="${requestScope['viewName']}"/></div>
<div id="session-acceptFromAllPages">acceptFromAllPages: <c:out value="${sessionScope['acceptFromAllPages']}"/></div>
<div id="session-acceptManyTasks">acceptManyTasks: <c:out value="${sessionScope['acceptManyTasks']}"/></div>
<div id="session-hmUserSearchVariables">hmUserSearchVariables: <c:out value="${sessionScope['hmUserSearchVariables']}"/></div>
<div id="session-iAmount">iAmount: <c:out value="${sessionScope['iAmount']}"/></div>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<form method="post" action="<c:url value="/SearchAdvanceUserView.do"/>">
  <label>searchId <input name="searchId" value="<c:out value="${param['searchId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
