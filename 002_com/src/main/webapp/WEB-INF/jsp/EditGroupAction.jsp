<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditGroup</h1>
<div id="groupId">groupId: <c:out value="${requestScope['groupId']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="totalCount">totalCount: <c:out value="${requestScope['totalCount']}"/></div>
<div id="userList">userList: <c:out value="${requestScope['userList']}"/></div>
<form method="post" action="<c:url value="/EditGroup.do"/>">
  <label>groupId <input name="groupId" value="<c:out value="${param['groupId']}"/>"/></label>
  <label>tableQuery <input name="tableQuery" value="<c:out value="${param['tableQuery']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
