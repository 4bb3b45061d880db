<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddNotificationActivity</h1>
<%@ include file="/WEB-INF/jsp/alNotificationActivityInfo.jspf" %>
<form method="post" action="<c:url value="/AddNotificationActivity.do"/>">
  <label>activity <input name="activity" value="<c:out value="${param['activity']}"/>"/></label>
  <label>id <input name="id" value="<c:out value="${param['id']}"/>"/></label>
  <label>procDefId <input name="procDefId" value="<c:out value="${param['procDefId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
