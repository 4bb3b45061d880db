<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchLinks</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="alDocuments">alDocuments: <c:out value="${requestScope['alDocuments']}"/></div>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iOffset">iOffset: <c:out value="${requestScope['iOffset']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="indexFilters">indexFilters: <c:out value="${requestScope['indexFilters']}"/></div>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<div id="linkName">linkName: <c:out value="${requestScope['linkName']}"/></div>
<div id="searchLinkForm">searchLinkForm: <c:out value="${requestScope['searchLinkForm']}"/></div>
<div id="session-searchLinkForm">searchLinkForm: <c:out value="${sessionScope['searchLinkForm']}"/></div>
<form method="post" action="<c:url value="/SearchLinks.do"/>">
  <label>tableRequest <input name="tableRequest" value="<c:out value="${param['tableRequest']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
