<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProtectionUserViews</h1>
<div id="alSharedUser">alSharedUser: <c:out value="${requestScope['alSharedUser']}"/></div>
<div id="alVariableDistinguish">alVariableDistinguish: <c:out value="${requestScope['alVariableDistinguish']}"/></div>
<div id="comparators">comparators: <c:out value="${requestScope['comparators']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<form method="post" action="<c:url value="/ProtectionUserViews.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
