<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchTaskByVariable</h1>
<div id="alSearchTaskVariables">alSearchTaskVariables: <c:out value="${requestScope['alSearchTaskVariables']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="iTest">iTest: <c:out value="${requestScope['iTest']}"/></div>
<div id="sProcesType">sProcesType: <c:out value="${requestScope['sProcesType']}"/></div>
<div id="set">set: <c:out value="${requestScope['set']}"/></div>
<div id="taskSearchBeanForm">taskSearchBeanForm: <c:out value="${requestScope['taskSearchBeanForm']}"/></div>
<div id="session-filterVariableListForm">filterVariableListForm: <c:out value="${sessionScope['filterVariableListForm']}"/></div>
<div id="session-hmUserSearchVariables">hmUserSearchVariables: <c:out value="${sessionScope['hmUserSearchVariables']}"/></div>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<div id="session-m_bFilterSearch">m_bFilterSearch: <c:out value="${sessionScope['m_bFilterSearch']}"/></div>
<div id="session-searchBeanVar">searchBeanVar: <c:out value="${sessionScope['searchBeanVar']}"/></div>
<form method="post" action="<c:url value="/SearchTaskByVariable.do"/>">
  <label>archive <input name="archive" value="<c:out value="${param['archive']}"/>"/></label>
  <label>set <input name="set" value="<c:out value="${param['set']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
