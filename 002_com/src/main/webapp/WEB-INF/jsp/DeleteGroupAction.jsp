<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteGroup</h1>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<table id="groupsInfo">
  <tr><th>Name</th><th>Description</th></tr>
  <c:forEach items="${requestScope['groupsInfo']}" var="group">
  <tr class="group"><td class="groupName"><a href="<c:url value="/EditGroup.do"><c:param name="groupId" value="${group.m_sGroupName}"/></c:url>"><c:out value="${group.m_sGroupName}"/></a></td><td><c:out value="${group.m_sGroupDescription}"/></td></tr>
  </c:forEach>
</table>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<form method="post" action="<c:url value="/DeleteGroup.do"/>">
  <label>groupId <input name="groupId" value="<c:out value="${param['groupId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
