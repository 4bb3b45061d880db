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
<table id="searchVariable">
  <tr><th>Name</th><th>View name</th><th>Value</th><th>Value 2</th><th>Active</th><th>Search mode</th></tr>
  <c:forEach var="v" items="${requestScope['searchVariable']}"><c:if test="${not empty v.name}">
    <tr><td><c:out value="${v.name}"/></td><td><c:out value="${v.viewname}"/></td><td><c:out value="${v.value}"/></td><td><c:out value="${v.value2}"/></td><td><c:out value="${v.active}"/></td><td><c:out value="${v.searchMode}"/></td></tr>
  </c:if></c:forEach>
</table>
<div id="showForm">showForm: <c:out value="${requestScope['showForm']}"/></div>
<div id="showSearchResultOnResult">showSearchResultOnResult: <c:out value="${requestScope['showSearchResultOnResult']}"/></div>
<div id="showVariables">showVariables: <c:out value="${requestScope['showVariables']}"/></div>
<div id="translatedViewDescription">translatedViewDescription: <c:out value="${requestScope['translatedViewDescription']}"/></div>
<div id="translatedViewName">translatedViewName: <c:out value="${requestScope['translatedViewName']}"/></div>
<table id="variableList">
  <tr><th>Name</th><th>View name</th><th>Type</th><th>Subtype</th><th>Search mode</th></tr>
  <c:forEach var="v" items="${requestScope['variableList']}">
    <tr><td><c:out value="${v.m_sVariableName}"/></td><td><c:out value="${v.m_sVariableViewName}"/></td><td><c:out value="${v.m_sVariableType}"/></td><td><c:out value="${v.m_sSubType}"/></td><td><c:out value="${v.m_sVariableSearchMode}"/></td></tr>
  </c:forEach>
</table>
<div id="viewDescription">viewDescription: <c:out value="${requestScope['viewDescription']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<div id="viewName">viewName: <c:out value="${requestScope['viewName']}"/></div>
<div id="viewType">viewType: <c:out value="${requestScope['viewType']}"/></div>
<div id="session-acceptManyTasks">acceptManyTasks: <c:out value="${sessionScope['acceptManyTasks']}"/></div>
<table id="session-procTypes">
  <tr><th>Id</th><th>Name</th><th>Version</th></tr>
  <c:forEach var="t" items="${sessionScope['procTypes']}">
    <tr><td><c:out value="${t.SProcTypeId}"/></td><td><c:out value="${t.SProcTypeName}"/></td><td><c:out value="${t.SVersion}"/></td></tr>
  </c:forEach>
</table>
<div id="session-viewId">viewId: <c:out value="${sessionScope['viewId']}"/></div>
<div id="session-viewName">viewName: <c:out value="${sessionScope['viewName']}"/></div>
<form method="post" action="<c:url value="/UseUserSearchViewVariables.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
