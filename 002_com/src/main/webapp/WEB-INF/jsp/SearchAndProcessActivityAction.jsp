<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchAndProcessActivity</h1>
<div id="session-CONDITIONTEXT">CONDITIONTEXT: <c:out value="${sessionScope['CONDITIONTEXT']}"/></div>
<div id="session-Message">Message: <c:out value="${sessionScope['Message']}"/></div>
<div id="session-ShowMessage">ShowMessage: <c:out value="${sessionScope['ShowMessage']}"/></div>
<div id="session-activityId">activityId: <c:out value="${sessionScope['activityId']}"/></div>
<div id="session-processKey">processKey: <c:out value="${sessionScope['processKey']}"/></div>
<div id="session-sPartTask">sPartTask: <c:out value="${sessionScope['sPartTask']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
