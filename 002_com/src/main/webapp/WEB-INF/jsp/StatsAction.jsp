<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Stats</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="session-StatType">StatType: <c:out value="${sessionScope['StatType']}"/></div>
<div id="session-periodType">periodType: <c:out value="${sessionScope['periodType']}"/></div>
<div id="session-procTaskUserList">procTaskUserList: <c:out value="${sessionScope['procTaskUserList']}"/></div>
<div id="session-procTaskViewList">procTaskViewList: <c:out value="${sessionScope['procTaskViewList']}"/></div>
<div id="session-procUserViewList">procUserViewList: <c:out value="${sessionScope['procUserViewList']}"/></div>
<ul id="session-procViewList">
<c:forEach items="${sessionScope['procViewList']}" var="stat">
  <li><c:out value="${stat.m_sProcessName}"/>|all=<c:out value="${stat.m_iAllCnt}"/>|open=<c:out value="${stat.m_iOpenCnt}"/></li>
</c:forEach>
</ul>
<div id="session-userViewList">userViewList: <c:out value="${sessionScope['userViewList']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
