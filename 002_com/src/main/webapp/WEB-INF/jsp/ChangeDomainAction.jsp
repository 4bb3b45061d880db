<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeDomain</h1>
<div id="alDomains">alDomains: <c:out value="${requestScope['alDomains']}"/></div>
<div id="audit">audit: <c:out value="${requestScope['audit']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
