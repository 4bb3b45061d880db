<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Domain servers</h1>
<ul class="apiList" id="domains" data-api="<c:url value="/api/certificates/ldap"/>" data-rows="data" data-text="name"
    data-link="<c:url value="/EditDomain.do"/>?domainId={id}"></ul>
<form method="post" action="<c:url value="/AddDomain.do"/>">
  <c:set var="domain" value="${null}"/>
  <%@ include file="/WEB-INF/jsp/domainFields.jspf" %>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
