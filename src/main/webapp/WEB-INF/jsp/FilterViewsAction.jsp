<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>FilterViews</h1>
<%@ include file="/WEB-INF/jsp/alUserViews.jspf" %>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="showAllViews">showAllViews: <c:out value="${requestScope['showAllViews']}"/></div>
<form method="post" action="<c:url value="/FilterViews.do"/>">
  <label>keyupFiltering <input name="keyupFiltering" value="<c:out value="${param['keyupFiltering']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
