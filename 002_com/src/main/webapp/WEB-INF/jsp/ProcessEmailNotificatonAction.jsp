<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessEmailNotificaton</h1>
<div id="activities">activities: <c:out value="${requestScope['activities']}"/></div>
<div id="alNotificationInfo">alNotificationInfo: <c:out value="${requestScope['alNotificationInfo']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="processPackageId">processPackageId: <c:out value="${requestScope['processPackageId']}"/></div>
<ul id="variables"><c:forEach var="v" items="${requestScope.variables}"><li><c:out value="${v.m_sVariableName}|${v.m_sVariableViewName}|${v.m_sVariableType}"/></li></c:forEach></ul>
<form method="post" action="<c:url value="/ProcessEmailNotificaton.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
