<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>FullTextSearchResult</h1>
<div id="fraza">fraza: <c:out value="${requestScope['fraza']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="showContent">showContent: <c:out value="${requestScope['showContent']}"/></div>
<div id="trafienia">trafienia: <c:out value="${requestScope['trafienia']}"/></div>
<table id="wyniki_szukania">
  <tr><th>Document class</th><th>Score</th><th>Extract</th><th>Link</th></tr>
  <c:forEach var="r" items="${requestScope['wyniki_szukania']}">
    <tr><td><c:out value="${r.class_name}"/></td><td><c:out value="${r.score}"/></td><td><c:out value="${r.extract}"/></td><td><c:out value="${r.action_link}"/></td></tr>
  </c:forEach>
</table>
<div id="session-fullTextSearchForm">fullTextSearchForm: <c:out value="${sessionScope['fullTextSearchForm'].fraza}"/> <c:forEach var="k" items="${sessionScope['fullTextSearchForm'].wybrane_klasy}"><c:out value="${k}"/> </c:forEach></div>
<div id="session-message">message: <c:out value="${sessionScope['message']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
