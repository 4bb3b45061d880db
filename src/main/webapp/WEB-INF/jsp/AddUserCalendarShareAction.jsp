<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddUserCalendarShare</h1>
<form method="post" action="<c:url value="/AddUserCalendarShare.do"/>">
  <label>userName <input name="userName"/></label>
  <label>isGroup <select name="isGroup"><option>FALSE</option><option>TRUE</option></select></label>
  <input type="submit"/>
</form>
<table id="shares">
<c:forEach var="s" items="${requestScope['alSharedUser']}">
  <tr data-id="<c:out value="${s.id}"/>"><td class="shareUser"><c:out value="${s.shareUserId}"/></td><td class="isGroup"><c:out value="${s.isGroup}"/></td>
  <td><a href="<c:url value="/DeleteUserCalendarShare.do"><c:param name="userCalendarShareId" value="${s.id}"/></c:url>">delete</a></td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
