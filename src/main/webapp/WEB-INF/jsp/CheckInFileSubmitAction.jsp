<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>CheckInFileSubmit</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="processKey">processKey: <c:out value="${requestScope['processKey']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
