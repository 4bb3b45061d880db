<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GroupAdmin</h1>
<div id="defaultTab">defaultTab: <c:out value="${requestScope['defaultTab']}"/></div>
<div id="groupsInfo">groupsInfo: <c:out value="${requestScope['groupsInfo']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<form method="post" action="<c:url value="/GroupAdmin.do"/>">
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
