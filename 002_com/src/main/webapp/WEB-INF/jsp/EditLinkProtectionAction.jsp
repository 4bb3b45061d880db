<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditLinkProtection</h1>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<form method="post" action="<c:url value="/EditLinkProtection.do"/>">
  <label>isGroup <input name="isGroup" value="<c:out value="${param['isGroup']}"/>"/></label>
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <label>userId <input name="userId" value="<c:out value="${param['userId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
