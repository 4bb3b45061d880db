<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeDocClass</h1>
<div id="alDirectories">alDirectories: <c:out value="${requestScope['alDirectories']}"/></div>
<div id="alDocClasses">alDocClasses: <c:out value="${requestScope['alDocClasses']}"/></div>
<div id="audit">audit: <c:out value="${requestScope['audit']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
