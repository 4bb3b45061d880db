<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowIndexesForLinkSearch</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="indexFilters">indexFilters: <c:out value="${requestScope['indexFilters']}"/></div>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<div id="linkName">linkName: <c:out value="${requestScope['linkName']}"/></div>
<div id="preventSearch">preventSearch: <c:out value="${requestScope['preventSearch']}"/></div>
<div id="session-alDocClasses">alDocClasses: <c:out value="${sessionScope['alDocClasses']}"/></div>
<form method="post" action="<c:url value="/ShowIndexesForLinkSearch.do"/>">
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
