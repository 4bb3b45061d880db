<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchAndProcessActivity</h1>
<div id="activityName">activityName: <c:out value="${requestScope['activityName']}"/></div>
<div id="processName">processName: <c:out value="${requestScope['processName']}"/></div>
<div id="processDescr">processDescr: <c:out value="${requestScope['processDescr']}"/></div>
<div id="activityStartTime">activityStartTime: <c:out value="${requestScope['activityStartTime']}"/></div>
<div id="userName">userName: <c:out value="${requestScope['userName']}"/></div>
<div id="imageName">imageName: <c:out value="${requestScope['imageName']}"/></div>
<div id="jsCode">jsCode: <c:out value="${requestScope['jsCode']}"/></div>
<div id="session-CONDITIONTEXT">CONDITIONTEXT: <c:out value="${sessionScope['CONDITIONTEXT']}"/></div>
<div id="session-Message">Message: <c:out value="${sessionScope['Message']}"/></div>
<div id="session-ShowMessage">ShowMessage: <c:out value="${sessionScope['ShowMessage']}"/></div>
<div id="session-activityId">activityId: <c:out value="${sessionScope['activityId']}"/></div>
<div id="session-processKey">processKey: <c:out value="${sessionScope['processKey']}"/></div>
<div id="session-sPartTask">sPartTask: <c:out value="${sessionScope['sPartTask']}"/></div>
<table id="wfForm">
  <c:forEach var="variable" items="${requestScope['wfForm']}">
    <c:if test="${not empty variable}">
      <tr><td><c:out value="${variable.m_sVariableViewName}"/></td><td><c:out value="${variable.variableListForm.varValue}"/></td></tr>
    </c:if>
  </c:forEach>
</table>
<table id="partsDescr">
  <c:forEach var="part" items="${requestScope['partsDescr']}">
    <tr><td><c:out value="${part.m_sName}"/></td><td><c:out value="${part.m_sDescription}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/SearchAndProcessActivity.do"/>">
  <label>procName <input name="procName"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
