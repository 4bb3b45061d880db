<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditProcess</h1>
<div id="actionName">actionName: <c:out value="${requestScope['actionName']}"/></div>
<ul id="alActicities"><c:forEach var="a" items="${requestScope.alActicities}"><li><c:out value="${a.m_sVariableName}"/>: <c:out value="${a.m_sVariableViewName}"/></li></c:forEach></ul>
<div id="defaultTab">defaultTab: <c:out value="${requestScope['defaultTab']}"/></div>
<c:set var="f" value="${requestScope['emailNotificationForm']}"/>
<table id="emailNotificationForm">
  <tr><th>Template on create</th><th>Template on close</th><th>Template on deadline</th><th>All on create</th><th>All on close</th><th>All on deadline</th></tr>
  <tr><td><c:out value="${f.templatePathCreate}"/></td><td><c:out value="${f.templatePathClose}"/></td><td><c:out value="${f.templatePathDeadline}"/></td><td><c:out value="${f.allParticipantNotificationCreate}"/></td><td><c:out value="${f.allParticipantNotificationClose}"/></td><td><c:out value="${f.allParticipantNotificationDeadline}"/></td></tr>
</table>
<div id="imageName">imageName: <c:out value="${requestScope['imageName']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<c:set var="p" value="${requestScope['process']}"/>
<table id="process">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Package</th><th>Version</th><th>Author</th><th>Access</th></tr>
  <tr><td><c:out value="${p.SProcTypeId}"/></td><td><c:out value="${p.SProcTypeName}"/></td><td><c:out value="${p.SDescription}"/></td><td><c:out value="${p.SPackageId}"/></td><td><c:out value="${p.SVersion}"/></td><td><c:out value="${p.SAuthor}"/></td><td><c:out value="${p.SAccessLevel}"/></td></tr>
</table>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processPreviewAvailable">processPreviewAvailable: <c:out value="${requestScope['processPreviewAvailable']}"/></div>
<form method="post" action="<c:url value="/EditProcess.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
