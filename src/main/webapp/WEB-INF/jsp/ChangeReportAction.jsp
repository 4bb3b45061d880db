<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeReport</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="reportId">reportId: <c:out value="${requestScope['reportId']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
