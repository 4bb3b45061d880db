<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetGroupList</h1>
<div id="actionLink">actionLink: <c:out value="${requestScope['actionLink']}"/></div>
<div id="destinationGroup">destinationGroup: <c:out value="${requestScope['destinationGroup']}"/></div>
<div id="groupId">groupId: <c:out value="${requestScope['groupId']}"/></div>
<div id="groupList">groupList: <c:out value="${requestScope['groupList']}"/></div>
<div id="userName">userName: <c:out value="${requestScope['userName']}"/></div>
<div id="userType">userType: <c:out value="${requestScope['userType']}"/></div>
<form method="post" action="<c:url value="/GetGroupList.do"/>">
  <label>actionLink <input name="actionLink" value="<c:out value="${param['actionLink']}"/>"/></label>
  <label>groupId <input name="groupId" value="<c:out value="${param['groupId']}"/>"/></label>
  <label>searchGroupDesc <input name="searchGroupDesc" value="<c:out value="${param['searchGroupDesc']}"/>"/></label>
  <label>searchGroupName <input name="searchGroupName" value="<c:out value="${param['searchGroupName']}"/>"/></label>
  <label>tableAction <input name="tableAction" value="<c:out value="${param['tableAction']}"/>"/></label>
  <label>userName <input name="userName" value="<c:out value="${param['userName']}"/>"/></label>
  <label>userType <input name="userType" value="<c:out value="${param['userType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
