<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>User notifications</h1>
<form><label>Process definition <input name="processId" value="<c:out value="${param.processId}"/>"/></label> <input type="submit"/></form>
<ul id="notificationConfigurations"></ul>
<c:if test="${not empty param.processId}">
<script>
fetch('<c:url value="/com.talrarex.servlet.notifications.NotificationConfigurationGridServlet.customServlet"/>', { method: 'POST',
    body: new URLSearchParams({ xaction: 'read', processId: '<c:out value="${param.processId}"/>' }) })
  .then(function (r) { return r.json(); }).then(function (answer) {
    answer.records.forEach(function (c) {
      var li = document.createElement('li');
      li.textContent = [c.lang, c.enabled, c.processEnd, c.activityEnd, c.activityDeliver].join(' | ');
      document.getElementById('notificationConfigurations').appendChild(li);
    });
  });
</script>
</c:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
