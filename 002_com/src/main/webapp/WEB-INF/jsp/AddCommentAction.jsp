<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddComment</h1>
<div id="alComments">alComments: <c:out value="${requestScope['alComments']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<form method="post" action="<c:url value="/AddComment.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>comment <input name="comment" value="<c:out value="${param['comment']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
