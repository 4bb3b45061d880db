<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowUserDefaultView</h1>
<div id="session-advanceSearchBean">advanceSearchBean: <c:out value="${sessionScope['advanceSearchBean']}"/></div>
<div id="session-filterVariableListForm">filterVariableListForm: <c:out value="${sessionScope['filterVariableListForm']}"/></div>
<div id="session-iOffset">iOffset: <c:out value="${sessionScope['iOffset']}"/></div>
<div id="session-iSortOrderType">iSortOrderType: <c:out value="${sessionScope['iSortOrderType']}"/></div>
<div id="session-m_bFilterSearch">m_bFilterSearch: <c:out value="${sessionScope['m_bFilterSearch']}"/></div>
<div id="session-sSortColumnName">sSortColumnName: <c:out value="${sessionScope['sSortColumnName']}"/></div>
<div id="session-viewName">viewName: <c:out value="${sessionScope['viewName']}"/></div>
<form method="post" action="<c:url value="/ShowUserDefaultView.do"/>">
  <label>main <input name="main" value="<c:out value="${param['main']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
