<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Groups</h1>
<div id="defaultTab">defaultTab: <c:out value="${requestScope['defaultTab']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<%@ include file="/WEB-INF/jsp/groupsInfo.jspf" %>
<form method="post" action="<c:url value="/GroupAdmin.do"/>">
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
