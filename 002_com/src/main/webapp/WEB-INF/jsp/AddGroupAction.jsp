<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Groups</h1>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<table id="groupsInfo">
  <tr><th>Name</th><th>Description</th></tr>
  <c:forEach items="${requestScope['groupsInfo']}" var="group">
  <tr class="group"><td class="groupName"><a href="<c:url value="/EditGroup.do"><c:param name="groupId" value="${group.m_sGroupName}"/></c:url>"><c:out value="${group.m_sGroupName}"/></a></td><td><c:out value="${group.m_sGroupDescription}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/AddGroup.do"/>">
  <label>Name <input name="groupName"/></label>
  <label>Description <input name="groupDescr"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
