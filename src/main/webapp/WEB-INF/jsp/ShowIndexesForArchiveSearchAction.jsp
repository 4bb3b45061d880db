<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowIndexesForArchiveSearch</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="archiveName">archiveName: <c:out value="${requestScope['archiveName']}"/></div>
<div id="contentSearchEnabled">contentSearchEnabled: <c:out value="${requestScope['contentSearchEnabled']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<c:if test="${not empty requestScope['indexFilters']}">
<form id="searchDocClasses" method="post" action="<c:url value="/SearchDocClasses.do"/>">
  <input type="hidden" name="source" value="search"/>
  <input type="hidden" name="lines[0].varName" value="DocClassId"/>
  <input type="hidden" name="lines[0].varValue" value="<c:out value="${requestScope['docclassId']}"/>"/>
  <c:forEach var="index" items="${requestScope['indexFilters']}" varStatus="status">
  <div>
    <input type="hidden" name="lines[${status.index + 1}].varName" value="<c:out value="${index.id}"/>"/>
    <input type="hidden" name="lines[${status.index + 1}].varType" value="<c:out value="${index.indexType}"/>"/>
    <label><c:out value="${index.indexName}"/> <input name="lines[${status.index + 1}].varValue"/></label>
    <label><input type="checkbox" name="lines[${status.index + 1}].varShow" checked="checked"/></label>
  </div>
  </c:forEach>
  <label>dateStart <input name="dateStart"/></label>
  <label>dateEnd <input name="dateEnd"/></label>
  <c:if test="${requestScope['contentSearchEnabled']}"><label>searchPhrase <input name="searchPhrase"/></label></c:if>
  <input type="submit"/>
</form>
</c:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
