<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditDomain</h1>
<form method="post" action="<c:url value="/EditDomain.do"/>">
  <label>domainId <input name="domainId" value="<c:out value="${param['domainId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
