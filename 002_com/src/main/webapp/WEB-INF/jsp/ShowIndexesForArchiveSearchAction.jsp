<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowIndexesForArchiveSearch</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="archiveName">archiveName: <c:out value="${requestScope['archiveName']}"/></div>
<div id="contentSearchEnabled">contentSearchEnabled: <c:out value="${requestScope['contentSearchEnabled']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="indexFilters">indexFilters: <c:out value="${requestScope['indexFilters']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<form method="post" action="<c:url value="/ShowIndexesForArchiveSearch.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
