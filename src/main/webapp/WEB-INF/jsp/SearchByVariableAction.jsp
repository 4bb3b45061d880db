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
<%@ include file="/WEB-INF/jsp/taskSearchBeanForm.jspf" %>
<div id="session-filterVariableListForm">filterVariableListForm: <c:out value="${sessionScope['filterVariableListForm']}"/></div>
<%@ include file="/WEB-INF/jsp/hmUserSearchVariables.jspf" %>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<div id="session-m_bFilterSearch">m_bFilterSearch: <c:out value="${sessionScope['m_bFilterSearch']}"/></div>
<%@ include file="/WEB-INF/jsp/searchBeanVar.jspf" %>
<form method="post" action="<c:url value="/SearchByVariable.do"/>">
  <label>archive <input name="archive" value="<c:out value="${param['archive']}"/>"/></label>
  <label>set <input name="set" value="<c:out value="${param['set']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
