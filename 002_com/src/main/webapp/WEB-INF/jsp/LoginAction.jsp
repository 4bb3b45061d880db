<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Login</h1>
<form id="loginForm" method="post" action="<c:url value="/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet"/>">
  <label>User <input name="username"/></label>
  <label>Password <input name="password" type="password"/></label>
  <c:if test="${requestScope.setDomain == 'TRUE'}">
    <select name="domainId">
      <option value="">-</option>
      <c:forEach items="${requestScope.alDomains}" var="domain"><option value="${domain.id}"><c:out value="${domain.domainName}"/></option></c:forEach>
    </select>
  </c:if>
  <input type="submit" value="Log in"/>
</form>
<div id="loginError"><c:out value="${requestScope.externalAuthorizationResult}"/></div>
<script>
document.getElementById('loginForm').onsubmit = function (event) {
  event.preventDefault();
  fetch(this.action, {method: 'POST', body: new URLSearchParams(new FormData(this))})
    .then(function (response) { return response.json(); })
    .then(function (result) {
      if (result.success) {
        window.location = '<c:url value="${requestScope.redirectUrl}"/>';
      } else {
        document.getElementById('loginError').textContent = result.msg || 'Login failed';
      }
    });
};
</script>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
