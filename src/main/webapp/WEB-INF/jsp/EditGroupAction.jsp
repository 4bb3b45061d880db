<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Group <c:out value="${requestScope['groupId']}"/></h1>
<div id="groupDescr">description: <c:out value="${requestScope['GroupDataForm'].groupDescr}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="totalCount">totalCount: <c:out value="${requestScope['totalCount']}"/></div>
<%@ include file="/WEB-INF/jsp/userList.jspf" %>
<form method="post" action="<c:url value="/EditGroup.do"/>">
  <label>groupId <input name="groupId" value="<c:out value="${requestScope['groupId']}"/>"/></label>
  <label>tableQuery <input name="tableQuery" value="<c:out value="${param['tableQuery']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
