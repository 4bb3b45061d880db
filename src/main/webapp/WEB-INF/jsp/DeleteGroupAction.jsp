<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteGroup</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<%@ include file="/WEB-INF/jsp/groupsInfo.jspf" %>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<form method="post" action="<c:url value="/DeleteGroup.do"/>">
  <label>groupId <input name="groupId" value="<c:out value="${param['groupId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
