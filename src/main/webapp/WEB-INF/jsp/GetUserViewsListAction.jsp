<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetUserViewsList</h1>
<%@ include file="/WEB-INF/jsp/alUserViews.jspf" %>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="showAllViews">showAllViews: <c:out value="${requestScope['showAllViews']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
