<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Domain servers</h1>
<table id="alDomains">
  <tr><th>Name</th><th>Server</th><th>Port</th><th>Base search</th></tr>
  <c:forEach items="${requestScope['alDomains']}" var="d">
  <tr class="domain"><td class="domainName"><a href="<c:url value="/EditDomain.do"><c:param name="domainId" value="${d.id}"/></c:url>"><c:out value="${d.domainName}"/></a></td><td><c:out value="${d.domainServerAdres}"/></td><td><c:out value="${d.domainServerPort}"/></td><td><c:out value="${d.domainBaseSearch}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/AddDomain.do"/>">
  <c:set var="domain" value="${null}"/>
  <%@ include file="/WEB-INF/jsp/domainFields.jspf" %>
  <label>Add another <input type="checkbox" name="continueAdd" value="true"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
