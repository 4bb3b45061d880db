<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchDocClasses</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="additionalCols">additionalCols: <c:out value="${requestScope['additionalCols']}"/></div>
<div id="alDocuments">alDocuments: <c:out value="${requestScope['alDocuments']}"/></div>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="archiveName">archiveName: <c:out value="${requestScope['archiveName']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="bRewriteIdxFromDocToProcess">bRewriteIdxFromDocToProcess: <c:out value="${requestScope['bRewriteIdxFromDocToProcess']}"/></div>
<div id="canDelete">canDelete: <c:out value="${requestScope['canDelete']}"/></div>
<div id="canPrint">canPrint: <c:out value="${requestScope['canPrint']}"/></div>
<div id="contentSearch">contentSearch: <c:out value="${requestScope['contentSearch']}"/></div>
<div id="contentSearchEnabled">contentSearchEnabled: <c:out value="${requestScope['contentSearchEnabled']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iOffset">iOffset: <c:out value="${requestScope['iOffset']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="indexFilters">indexFilters: <c:out value="${requestScope['indexFilters']}"/></div>
<div id="showBestFragments">showBestFragments: <c:out value="${requestScope['showBestFragments']}"/></div>
<div id="source">source: <c:out value="${requestScope['source']}"/></div>
<div id="session-lDocuments">lDocuments: <c:out value="${sessionScope['lDocuments']}"/></div>
<div id="session-searchBeanDocClass">searchBeanDocClass: <c:out value="${sessionScope['searchBeanDocClass']}"/></div>
<div id="session-searchDocClassSortColumn">searchDocClassSortColumn: <c:out value="${sessionScope['searchDocClassSortColumn']}"/></div>
<div id="session-searchDocClassSortOrder">searchDocClassSortOrder: <c:out value="${sessionScope['searchDocClassSortOrder']}"/></div>
<div id="session-searchDocClassValues">searchDocClassValues: <c:out value="${sessionScope['searchDocClassValues']}"/></div>
<form method="post" action="<c:url value="/SearchDocClasses.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <label>values <input name="values" value="<c:out value="${param['values']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
