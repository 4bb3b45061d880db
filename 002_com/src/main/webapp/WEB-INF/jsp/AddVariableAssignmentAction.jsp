<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddVariableAssignment</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="processVariables">processVariables: <c:out value="${requestScope['processVariables']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
