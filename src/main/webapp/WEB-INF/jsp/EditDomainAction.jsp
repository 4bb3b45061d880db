<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Domain server <c:out value="${requestScope['DomainForm'].domainName}"/></h1>
<form method="post" action="<c:url value="/ChangeDomain.do"/>">
  <c:set var="domain" value="${requestScope['DomainForm']}"/>
  <input type="hidden" name="domainId" value="<c:out value="${domain.domainId}"/>"/>
  <%@ include file="/WEB-INF/jsp/domainFields.jspf" %>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
