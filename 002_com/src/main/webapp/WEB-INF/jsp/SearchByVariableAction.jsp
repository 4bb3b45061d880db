<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchByVariable</h1>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="iTest">iTest: <c:out value="${requestScope['iTest']}"/></div>
<div id="sProcesType">sProcesType: <c:out value="${requestScope['sProcesType']}"/></div>
<table id="searchProcessVariables">
  <tr><th>Process</th><th>Name</th><th>Description</th><th>Type</th><th>Initiator</th><th>State</th><th>Started</th><th>Finished</th><th>Variables</th></tr>
  <c:forEach var="p" items="${requestScope['searchProcessVariables']}">
    <tr><td><c:out value="${p.processKey}"/></td><td><c:out value="${p.processName}"/></td><td><c:out value="${p.processDescription}"/></td><td><c:out value="${p.processType}"/></td><td><c:out value="${p.processInitiator}"/></td><td><c:out value="${p.processState}"/></td><td><c:out value="${p.processStartTime}"/></td><td><c:out value="${p.processFinishTime}"/></td><td><c:forEach var="v" items="${p.variables}"><c:out value="${v.key}: ${v.value}"/>; </c:forEach></td></tr>
  </c:forEach>
</table>
<div id="set">set: <c:out value="${requestScope['set']}"/></div>
<c:set var="f" value="${requestScope['taskSearchBeanForm']}"/>
<table id="taskSearchBeanForm">
  <tr><th>Task</th><th>Task state</th><th>User</th><th>Process type</th><th>Process</th><th>Description</th><th>Initiator</th><th>State</th></tr>
  <tr><td><c:out value="${f.taskName}"/></td><td><c:out value="${f.taskStatus}"/></td><td><c:out value="${f.taskUser}"/></td><td><c:out value="${f.procType}"/></td><td><c:out value="${f.procName}"/></td><td><c:out value="${f.procDescr}"/></td><td><c:out value="${f.procInitiator}"/></td><td><c:out value="${f.procStatus}"/></td></tr>
</table>
<div id="session-filterVariableListForm">filterVariableListForm: <c:out value="${sessionScope['filterVariableListForm']}"/></div>
<table id="session-hmUserSearchVariables">
  <tr><th>Name</th><th>Value</th><th>Operator</th><th>Show</th></tr>
  <c:forEach var="e" items="${sessionScope['hmUserSearchVariables']}">
    <tr><td><c:out value="${e.value.SVariableName}"/></td><td><c:out value="${e.value.SVariableValue}"/></td><td><c:out value="${e.value.SVariableOperator}"/></td><td><c:out value="${e.value.SVariableShow}"/></td></tr>
  </c:forEach>
</table>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<div id="session-m_bFilterSearch">m_bFilterSearch: <c:out value="${sessionScope['m_bFilterSearch']}"/></div>
<c:set var="f" value="${sessionScope['searchBeanVar']}"/><c:set var="f" value="${f['class'].simpleName == 'DynaActionForm' ? f.map : f}"/>
<table id="session-searchBeanVar">
  <tr><th>Process type</th><th>Process</th><th>Description</th><th>Initiator</th><th>State</th><th>Started</th><th>Finished</th></tr>
  <tr><td><c:out value="${f.procType}"/></td><td><c:out value="${f.procName}"/></td><td><c:out value="${f.procDescr}"/></td><td><c:out value="${f.procInitiator}"/></td><td><c:out value="${f.procStatus}"/></td><td><c:out value="${f.procStart}"/></td><td><c:out value="${f.procFinish}"/></td></tr>
</table>
<form method="post" action="<c:url value="/SearchByVariable.do"/>">
  <label>archive <input name="archive" value="<c:out value="${param['archive']}"/>"/></label>
  <label>set <input name="set" value="<c:out value="${param['set']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
