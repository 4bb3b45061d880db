<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>UseUserSearchViewVariables</h1>
<div id="VariableCount">VariableCount: <c:out value="${requestScope['VariableCount']}"/></div>
<div id="acceptManyTasks">acceptManyTasks: <c:out value="${requestScope['acceptManyTasks']}"/></div>
<div id="acceptManyTasksViewSave">acceptManyTasksViewSave: <c:out value="${requestScope['acceptManyTasksViewSave']}"/></div>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="advancedSearch">advancedSearch: <c:out value="${requestScope['advancedSearch']}"/></div>
<div id="documentsAttachEnabled">documentsAttachEnabled: <c:out value="${requestScope['documentsAttachEnabled']}"/></div>
<div id="documentsPreviewEnabled">documentsPreviewEnabled: <c:out value="${requestScope['documentsPreviewEnabled']}"/></div>
<div id="searchVariable">searchVariable: <c:out value="${requestScope['searchVariable']}"/></div>
<div id="showForm">showForm: <c:out value="${requestScope['showForm']}"/></div>
<div id="showSearchResultOnResult">showSearchResultOnResult: <c:out value="${requestScope['showSearchResultOnResult']}"/></div>
<div id="showVariables">showVariables: <c:out value="${requestScope['showVariables']}"/></div>
<div id="translatedViewDescription">translatedViewDescription: <c:out value="${requestScope['translatedViewDescription']}"/></div>
<div id="translatedViewName">translatedViewName: <c:out value="${requestScope['translatedViewName']}"/></div>
<div id="variableList">variableList: <c:out value="${requestScope['variableList']}"/></div>
<div id="viewDescription">viewDescription: <c:out value="${requestScope['viewDescription']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<div id="viewName">viewName: <c:out value="${requestScope['viewName']}"/></div>
<div id="viewType">viewType: <c:out value="${requestScope['viewType']}"/></div>
<div id="session-acceptManyTasks">acceptManyTasks: <c:out value="${sessionScope['acceptManyTasks']}"/></div>
<div id="session-procTypes">procTypes: <c:out value="${sessionScope['procTypes']}"/></div>
<div id="session-viewId">viewId: <c:out value="${sessionScope['viewId']}"/></div>
<div id="session-viewName">viewName: <c:out value="${sessionScope['viewName']}"/></div>
<form method="post" action="<c:url value="/UseUserSearchViewVariables.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
