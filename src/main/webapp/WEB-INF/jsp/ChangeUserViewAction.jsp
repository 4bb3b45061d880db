<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeUserView</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
