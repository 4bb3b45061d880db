<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchDelegation</h1>
<div id="alDelegations">alDelegations: <c:out value="${requestScope['alDelegations']}"/></div>
<div id="maxPageSize">maxPageSize: <c:out value="${requestScope['maxPageSize']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="requestURI">requestURI: <c:out value="${requestScope['requestURI']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
