<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>FullTextSearch</h1>
<div id="do_szukania">do_szukania: <c:out value="${requestScope['do_szukania']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/FullTextSearch.do"/>">
  <label>message <input name="message" value="<c:out value="${param['message']}"/>"/></label>
  <label>messageType <input name="messageType" value="<c:out value="${param['messageType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
