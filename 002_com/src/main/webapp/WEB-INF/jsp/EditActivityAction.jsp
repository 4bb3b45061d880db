<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditActivity</h1>
<div id="activity">activity: <c:out value="${requestScope['activity']}"/></div>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="emailNotificationForm">emailNotificationForm: <c:out value="${requestScope['emailNotificationForm']}"/></div>
<div id="imageName">imageName: <c:out value="${requestScope['imageName']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="userEmailNotification">userEmailNotification: <c:out value="${requestScope['userEmailNotification']}"/></div>
<form method="post" action="<c:url value="/EditActivity.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
