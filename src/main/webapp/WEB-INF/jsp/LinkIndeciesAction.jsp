<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>LinkIndecies</h1>
<%@ include file="/WEB-INF/jsp/linkIndecies.jspf" %>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<div id="linkName">linkName: <c:out value="${requestScope['linkName']}"/></div>
<form method="post" action="<c:url value="/LinkIndecies.do"/>">
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
