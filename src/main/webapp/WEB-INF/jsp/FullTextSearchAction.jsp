<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>FullTextSearch</h1>
<table id="do_szukania">
  <tr><th>Id</th><th>Name</th></tr>
  <c:forEach var="k" items="${requestScope['do_szukania']}">
    <tr><td><c:out value="${k.id}"/></td><td><c:out value="${k.name}"/></td></tr>
  </c:forEach>
</table>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/FullTextSearch.do"/>">
  <label>message <input name="message" value="<c:out value="${param['message']}"/>"/></label>
  <label>messageType <input name="messageType" value="<c:out value="${param['messageType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
