<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchTaskByVariable</h1>
<table id="alSearchTaskVariables">
  <tr><th>Process</th><th>Name</th><th>Task</th><th>Task name</th><th>User</th><th>State</th><th>Started</th><th>Finished</th><th>Variables</th></tr>
  <c:forEach var="p" items="${requestScope['alSearchTaskVariables']}">
    <tr><td><c:out value="${p.processKey}"/></td><td><c:out value="${p.processName}"/></td><td><c:out value="${p.activityKey}"/></td><td><c:out value="${p.activityName}"/></td><td><c:out value="${p.activityUser}"/></td><td><c:out value="${p.activityState}"/></td><td><c:out value="${p.activityStartTime}"/></td><td><c:out value="${p.activityFinishTime}"/></td><td><c:forEach var="v" items="${p.variables}"><c:out value="${v.key}: ${v.value}"/>; </c:forEach></td></tr>
  </c:forEach>
</table>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="iTest">iTest: <c:out value="${requestScope['iTest']}"/></div>
<div id="sProcesType">sProcesType: <c:out value="${requestScope['sProcesType']}"/></div>
<div id="set">set: <c:out value="${requestScope['set']}"/></div>
<%@ include file="/WEB-INF/jsp/taskSearchBeanForm.jspf" %>
<div id="session-filterVariableListForm">filterVariableListForm: <c:out value="${sessionScope['filterVariableListForm']}"/></div>
<%@ include file="/WEB-INF/jsp/hmUserSearchVariables.jspf" %>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<div id="session-m_bFilterSearch">m_bFilterSearch: <c:out value="${sessionScope['m_bFilterSearch']}"/></div>
<%@ include file="/WEB-INF/jsp/searchBeanVar.jspf" %>
<form method="post" action="<c:url value="/SearchTaskByVariable.do"/>">
  <label>archive <input name="archive" value="<c:out value="${param['archive']}"/>"/></label>
  <label>set <input name="set" value="<c:out value="${param['set']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
