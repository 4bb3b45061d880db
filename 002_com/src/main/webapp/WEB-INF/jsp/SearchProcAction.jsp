<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchProc</h1>
<div id="canDelete">canDelete: <c:out value="${requestScope['canDelete']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="procSearchBeanForm">procSearchBeanForm: <c:out value="${requestScope['procSearchBeanForm']}"/></div>
<div id="searchProcesses">searchProcesses: <c:out value="${requestScope['searchProcesses']}"/></div>
<div id="session-searchBeanVar">searchBeanVar: <c:out value="${sessionScope['searchBeanVar']}"/></div>
<form method="post" action="<c:url value="/SearchProc.do"/>">
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
