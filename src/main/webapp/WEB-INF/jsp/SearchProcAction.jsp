<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchProc</h1>
<div id="canDelete">canDelete: <c:out value="${requestScope['canDelete']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<c:set var="f" value="${requestScope['procSearchBeanForm']}"/>
<table id="procSearchBeanForm">
  <tr><th>Process type</th><th>Process</th><th>Description</th><th>Initiator</th><th>State</th><th>Started</th><th>Finished</th></tr>
  <tr><td><c:out value="${f.procType}"/></td><td><c:out value="${f.procName}"/></td><td><c:out value="${f.procDescr}"/></td><td><c:out value="${f.procInitiator}"/></td><td><c:out value="${f.procStatus}"/></td><td><c:out value="${f.procStart}"/></td><td><c:out value="${f.procFinish}"/></td></tr>
</table>
<table id="searchProcesses">
  <tr><th>Process</th><th>Name</th><th>Description</th><th>Type</th><th>Initiator</th><th>State</th><th>Started</th><th>Finished</th><th>Variables</th></tr>
  <c:forEach var="p" items="${requestScope['searchProcesses']}">
    <tr><td><c:out value="${p.processKey}"/></td><td><c:out value="${p.processName}"/></td><td><c:out value="${p.processDescription}"/></td><td><c:out value="${p.processType}"/></td><td><c:out value="${p.processInitiator}"/></td><td><c:out value="${p.processState}"/></td><td><c:out value="${p.processStartTime}"/></td><td><c:out value="${p.processFinishTime}"/></td><td><c:forEach var="v" items="${p.variables}"><c:out value="${v.key}: ${v.value}"/>; </c:forEach></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/searchBeanVar.jspf" %>
<form method="post" action="<c:url value="/SearchProc.do"/>">
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
