<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchViewFromUserView</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="operation_source">operation_source: <c:out value="${requestScope['operation_source']}"/></div>
<div id="showForm">showForm: <c:out value="${requestScope['showForm']}"/></div>
<div id="showFormOnResult">showFormOnResult: <c:out value="${requestScope['showFormOnResult']}"/></div>
<div id="showSearchResultOnResult">showSearchResultOnResult: <c:out value="${requestScope['showSearchResultOnResult']}"/></div>
<div id="viewDescription">viewDescription: <c:out value="${requestScope['viewDescription']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<div id="viewName">viewName: <c:out value="${requestScope['viewName']}"/></div>
<div id="session-advanceSearchBean">advanceSearchBean: <c:out value="${sessionScope['advanceSearchBean']}"/></div>
<div id="session-filterVariableListForm">filterVariableListForm: <c:out value="${sessionScope['filterVariableListForm']}"/></div>
<div id="session-iOffset">iOffset: <c:out value="${sessionScope['iOffset']}"/></div>
<div id="session-iSortOrderType">iSortOrderType: <c:out value="${sessionScope['iSortOrderType']}"/></div>
<div id="session-m_bFilterSearch">m_bFilterSearch: <c:out value="${sessionScope['m_bFilterSearch']}"/></div>
<div id="session-sSortColumnName">sSortColumnName: <c:out value="${sessionScope['sSortColumnName']}"/></div>
<div id="session-viewName">viewName: <c:out value="${sessionScope['viewName']}"/></div>
<form method="post" action="<c:url value="/SearchViewFromUserView.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
