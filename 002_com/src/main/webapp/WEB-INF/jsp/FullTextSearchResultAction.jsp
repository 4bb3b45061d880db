<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>FullTextSearchResult</h1>
<div id="fraza">fraza: <c:out value="${requestScope['fraza']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="showContent">showContent: <c:out value="${requestScope['showContent']}"/></div>
<div id="trafienia">trafienia: <c:out value="${requestScope['trafienia']}"/></div>
<div id="wyniki_szukania">wyniki_szukania: <c:out value="${requestScope['wyniki_szukania']}"/></div>
<div id="session-fullTextSearchForm">fullTextSearchForm: <c:out value="${sessionScope['fullTextSearchForm']}"/></div>
<div id="session-message">message: <c:out value="${sessionScope['message']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
