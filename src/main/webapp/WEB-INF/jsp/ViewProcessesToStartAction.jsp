<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ViewProcessesToStart</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<ul id="alProcesses"><c:forEach var="p" items="${requestScope.alProcesses}"><li><c:out value="${p.SProcTypeId}"/></li></c:forEach></ul>
<div id="firstResult">firstResult: <c:out value="${requestScope['firstResult']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="realusername">realusername: <c:out value="${requestScope['realusername']}"/></div>
<div id="totalCount">totalCount: <c:out value="${requestScope['totalCount']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
