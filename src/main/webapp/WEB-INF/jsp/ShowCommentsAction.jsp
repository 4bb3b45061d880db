<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowComments</h1>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="history">history: <c:out value="${requestScope['history']}"/></div>
<table id="comments">
  <tr><th>Date</th><th>User</th><th>Comment</th><th></th></tr>
  <c:forEach var="comment" items="${requestScope['alComments']}">
    <tr class="comment" data-id="<c:out value="${comment.id}"/>">
      <td><c:out value="${comment.commentDate}"/></td>
      <td><c:out value="${comment.userName}"/></td>
      <td class="text">${comment.comment}</td>
      <td><c:if test="${comment.BCanDelete}"><a href="<c:url value="/DeleteComment.do"><c:param name="processId" value="${comment.processId}"/><c:param name="activityId" value="${comment.activityId}"/><c:param name="commentId" value="${comment.id}"/></c:url>">delete</a></c:if></td>
    </tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/AddComment.do"/>">
  <input type="hidden" name="processId" value="<c:out value="${param['processId']}"/>"/>
  <input type="hidden" name="activityId" value="<c:out value="${param['activityId']}"/>"/>
  <label>comment <textarea name="comment"></textarea></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
