<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchDelegation</h1>
<div id="continueAdd"><c:out value="${requestScope['continueAdd']}"/></div>
<form id="add" method="post" action="<c:url value="/AddDelegation.do"/>">
  <label>processName <input name="processName" value="*"/></label>
  <label>participantName <input name="participantName" value="*"/></label>
  <label>usernameId <input name="usernameId" value="<c:out value="${sessionScope['username']}"/>"/></label>
  <label>delegatedUserName <input name="delegatedUserName"/></label>
  <label>startDate <input name="startDate"/></label>
  <label>finishDate <input name="finishDate"/></label>
  <input type="submit"/>
</form>
<form id="search" method="post" action="<c:url value="/SearchDelegation.do"/>">
  <label>processName <input name="processName" value="*"/></label>
  <label>participantName <input name="participantName" value="*"/></label>
  <label>usernameId <input name="usernameId" value="<c:out value="${param['usernameId']}"/>"/></label>
  <label>delegatedUserName <input name="delegatedUserName" value="<c:out value="${param['delegatedUserName']}"/>"/></label>
  <label>startDate <input name="startDate" value="<c:out value="${param['startDate']}"/>"/></label>
  <label>finishDate <input name="finishDate" value="<c:out value="${param['finishDate']}"/>"/></label>
  <input type="submit"/>
</form>
<table id="substitution" data-total="<c:out value="${requestScope['maxPageSize']}"/>" data-page-size="<c:out value="${requestScope['pageSize']}"/>">
<c:forEach var="s" items="${requestScope['alDelegations']}">
  <tr data-id="<c:out value="${s.id}"/>"><td class="substituted"><c:out value="${s.substitutedUsername}"/></td><td class="substitute"><c:out value="${s.substituteUsername}"/></td>
  <td class="startDate"><c:out value="${s.startDate}"/></td><td class="finishDate"><c:out value="${s.finishDate}"/></td>
  <td><a href="<c:url value="/DeleteDelegation.do"><c:param name="delegationId" value="${s.id}"/></c:url>">delete</a></td></tr>
</c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
