<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditProcess</h1>
<div id="actionName">actionName: <c:out value="${requestScope['actionName']}"/></div>
<ul id="alActicities"><c:forEach var="a" items="${requestScope.alActicities}"><li><c:out value="${a.m_sVariableName}"/>: <c:out value="${a.m_sVariableViewName}"/></li></c:forEach></ul>
<div id="defaultTab">defaultTab: <c:out value="${requestScope['defaultTab']}"/></div>
<div id="emailNotificationForm">emailNotificationForm: <c:out value="${requestScope['emailNotificationForm']}"/></div>
<div id="imageName">imageName: <c:out value="${requestScope['imageName']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="process">process: <c:out value="${requestScope['process']}"/></div>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processPreviewAvailable">processPreviewAvailable: <c:out value="${requestScope['processPreviewAvailable']}"/></div>
<form method="post" action="<c:url value="/EditProcess.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
