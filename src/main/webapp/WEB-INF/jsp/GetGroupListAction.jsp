<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Choose a group</h1>
<form method="post" action="<c:url value="/GetGroupList.do"/>">
  <input type="hidden" name="userType" value="<c:out value="${requestScope['userType']}"/>"/>
  <input type="hidden" name="groupId" value="<c:out value="${requestScope['groupId']}"/>"/>
  <input type="hidden" name="userName" value="<c:out value="${requestScope['userName']}"/>"/>
  <input type="hidden" name="tableAction" value="true"/>
  <label>Group <input name="searchGroupName" value="<c:out value="${param['searchGroupName']}"/>"/></label>
  <label>Description <input name="searchGroupDesc" value="<c:out value="${param['searchGroupDesc']}"/>"/></label>
  <input type="submit"/>
</form>
<table id="groupList" data-action-link="<c:out value="${requestScope['actionLink']}"/>">
  <tr><th>Group</th><th>Description</th></tr>
  <c:forEach items="${requestScope['groupList']}" var="group">
  <tr class="group" data-special="<c:out value="${group.m_sSpecialValue}"/>"><td class="groupName"><c:out value="${group.m_sGroupName}"/></td><td><c:out value="${group.m_sGroupDescription}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
