<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DocClasses</h1>
<div id="alDocClasses">alDocClasses: <c:out value="${requestScope['alDocClasses']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
