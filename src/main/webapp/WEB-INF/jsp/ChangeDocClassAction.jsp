<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeDocClass</h1>
<%@ include file="/WEB-INF/jsp/alDirectories.jspf" %>
<%@ include file="/WEB-INF/jsp/alDocClasses.jspf" %>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
