<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Stats</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="session-StatType">StatType: <c:out value="${sessionScope['StatType']}"/></div>
<div id="session-periodType">periodType: <c:out value="${sessionScope['periodType']}"/></div>
<table id="session-procTaskUserList">
  <tr><th>Task</th><th>Process</th><th>User</th><th>Closed</th><th>Min</th><th>Max</th><th>Avg</th><th>Total</th></tr>
  <c:forEach var="process" items="${sessionScope['procTaskUserList']}"><c:forEach var="task" items="${process}"><c:forEach var="st" items="${task.userStats}">
    <tr><td><c:out value="${task.taskName}"/></td><td><c:out value="${st.m_sProcessName}"/></td><td><c:out value="${st.m_sUserName}"/></td><td><c:out value="${st.m_iCloseCnt}"/></td><td><c:out value="${st.m_sMinTime}"/></td><td><c:out value="${st.m_sMaxTime}"/></td><td><c:out value="${st.m_sAvgTime}"/></td><td><c:out value="${st.m_sTotalTime}"/></td></tr>
  </c:forEach></c:forEach></c:forEach>
</table>
<table id="session-procTaskViewList">
  <tr><th>Process</th><th>Task</th><th>User</th><th>All</th><th>Open</th><th>Closed</th><th>Min</th><th>Max</th><th>Avg</th><th>Total</th></tr>
  <c:forEach var="st" items="${sessionScope['procTaskViewList']}">
    <tr><td><c:out value="${st.m_sProcessName}"/></td><td><c:out value="${st.m_sTaskName}"/></td><td><c:out value="${st.m_sUserName}"/></td><td><c:out value="${st.m_iAllCnt}"/></td><td><c:out value="${st.m_iOpenCnt}"/></td><td><c:out value="${st.m_iCloseCnt}"/></td><td><c:out value="${st.m_sMinTime}"/></td><td><c:out value="${st.m_sMaxTime}"/></td><td><c:out value="${st.m_sAvgTime}"/></td><td><c:out value="${st.m_sTotalTime}"/></td></tr>
  </c:forEach>
</table>
<table id="session-procUserViewList">
  <tr><th>Process</th><th>Task</th><th>User</th><th>All</th><th>Open</th><th>Closed</th><th>Min</th><th>Max</th><th>Avg</th><th>Total</th></tr>
  <c:forEach var="st" items="${sessionScope['procUserViewList']}">
    <tr><td><c:out value="${st.m_sProcessName}"/></td><td><c:out value="${st.m_sTaskName}"/></td><td><c:out value="${st.m_sUserName}"/></td><td><c:out value="${st.m_iAllCnt}"/></td><td><c:out value="${st.m_iOpenCnt}"/></td><td><c:out value="${st.m_iCloseCnt}"/></td><td><c:out value="${st.m_sMinTime}"/></td><td><c:out value="${st.m_sMaxTime}"/></td><td><c:out value="${st.m_sAvgTime}"/></td><td><c:out value="${st.m_sTotalTime}"/></td></tr>
  </c:forEach>
</table>
<ul id="session-procViewList">
<c:forEach items="${sessionScope['procViewList']}" var="stat">
  <li><c:out value="${stat.m_sProcessName}"/>|all=<c:out value="${stat.m_iAllCnt}"/>|open=<c:out value="${stat.m_iOpenCnt}"/></li>
</c:forEach>
</ul>
<table id="session-userViewList">
  <tr><th>Process</th><th>Task</th><th>User</th><th>All</th><th>Open</th><th>Closed</th><th>Min</th><th>Max</th><th>Avg</th><th>Total</th></tr>
  <c:forEach var="st" items="${sessionScope['userViewList']}">
    <tr><td><c:out value="${st.m_sProcessName}"/></td><td><c:out value="${st.m_sTaskName}"/></td><td><c:out value="${st.m_sUserName}"/></td><td><c:out value="${st.m_iAllCnt}"/></td><td><c:out value="${st.m_iOpenCnt}"/></td><td><c:out value="${st.m_iCloseCnt}"/></td><td><c:out value="${st.m_sMinTime}"/></td><td><c:out value="${st.m_sMaxTime}"/></td><td><c:out value="${st.m_sAvgTime}"/></td><td><c:out value="${st.m_sTotalTime}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
