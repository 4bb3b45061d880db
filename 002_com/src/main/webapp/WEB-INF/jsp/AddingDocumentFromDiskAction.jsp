<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingDocumentFromDisk</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="alDocClasses">alDocClasses: <c:out value="${requestScope['alDocClasses']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="redirect">redirect: <c:out value="${requestScope['redirect']}"/></div>
<div id="searchProcessesSource">searchProcessesSource: <c:out value="${requestScope['searchProcessesSource']}"/></div>
<form method="post" action="<c:url value="/AddingDocumentFromDisk.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>message <input name="message" value="<c:out value="${param['message']}"/>"/></label>
  <label>messageType <input name="messageType" value="<c:out value="${param['messageType']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>redirect <input name="redirect" value="<c:out value="${param['redirect']}"/>"/></label>
  <label>searchProcessesSource <input name="searchProcessesSource" value="<c:out value="${param['searchProcessesSource']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
