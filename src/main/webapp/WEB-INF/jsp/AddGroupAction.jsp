<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Groups</h1>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<%@ include file="/WEB-INF/jsp/groupsInfo.jspf" %>
<form method="post" action="<c:url value="/AddGroup.do"/>">
  <label>Name <input name="groupName"/></label>
  <label>Description <input name="groupDescr"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
