<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowArchiveViews</h1>
<div id="DocClasses">DocClasses: <c:out value="${requestScope['DocClasses']}"/></div>
<div id="Links">Links: <c:out value="${requestScope['Links']}"/></div>
<div id="Release">Release: <c:out value="${requestScope['Release']}"/></div>
<div id="Search">Search: <c:out value="${requestScope['Search']}"/></div>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="defaultTab">defaultTab: <c:out value="${requestScope['defaultTab']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/ShowArchiveViews.do"/>">
  <label>tab <input name="tab" value="<c:out value="${param['tab']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
