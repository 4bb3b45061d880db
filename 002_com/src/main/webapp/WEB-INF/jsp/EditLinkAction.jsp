<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditLink</h1>
<div id="alLinks">alLinks: <c:out value="${requestScope['alLinks']}"/></div>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<form method="post" action="<c:url value="/EditLink.do"/>">
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
