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
  <div id="captchaBlock" hidden>
    <img id="captchaImage" alt="captcha"/>
    <input type="hidden" name="captchaId" disabled/>
    <label>Text in the image <input name="captcha" disabled/></label>
  </div>
  <input type="submit" value="Log in"/>
</form>
<div id="authenticationButtons" data-buttons="<c:out value="${requestScope.authenticationButtons}"/>"></div>
<div id="loginError"><c:out value="${requestScope.externalAuthorizationResult}"/></div>
<script>
var form = document.getElementById('loginForm');
// the login servlet asks for a captcha after failed logins; a captcha id is good for one answer
function showCaptcha() {
  var id = Date.now().toString(36) + Math.random().toString(36).substring(2);
  document.getElementById('captchaBlock').hidden = false;
  form.captchaId.disabled = form.captcha.disabled = false;
  form.captchaId.value = id;
  form.captcha.value = '';
  document.getElementById('captchaImage').src = '<c:url value="/api/captcha/"/>' + id;
}
form.onsubmit = function (event) {
  event.preventDefault();
  fetch(this.action, {method: 'POST', body: new URLSearchParams(new FormData(this))})
    .then(function (response) { return response.json(); })
    .then(function (result) {
      if (result.success) {
        window.location = '<c:url value="${requestScope.redirectUrl}"/>';
      } else {
        document.getElementById('loginError').textContent = result.msg || (result.incorrectCaptcha ? 'Wrong captcha' : 'Login failed');
        if (result.requireCaptcha || result.incorrectCaptcha) {
          showCaptcha();
        }
      }
    });
};
JSON.parse(document.getElementById('authenticationButtons').dataset.buttons || '[]').forEach(function (button) {
  var element = document.createElement(button.redirectType === 'POST' ? 'form' : 'a');
  if (button.redirectType === 'POST') {
    element.method = 'post';
    element.action = button.url;
    element.innerHTML = '<button type="submit"></button>';
    element.firstChild.textContent = button.label;
  } else {
    element.href = button.url;
    element.textContent = button.label;
  }
  document.getElementById('authenticationButtons').appendChild(element);
});
</script>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
