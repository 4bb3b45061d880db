<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowArchiveLinks</h1>
<%@ include file="/WEB-INF/jsp/alLinks.jspf" %>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iOffset">iOffset: <c:out value="${requestScope['iOffset']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="realusername">realusername: <c:out value="${requestScope['realusername']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
