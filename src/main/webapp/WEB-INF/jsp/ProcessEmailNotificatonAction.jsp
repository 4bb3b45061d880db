<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessEmailNotificaton</h1>
<%@ include file="/WEB-INF/jsp/activities.jspf" %>
<%@ include file="/WEB-INF/jsp/alNotificationInfo.jspf" %>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="processPackageId">processPackageId: <c:out value="${requestScope['processPackageId']}"/></div>
<ul id="variables"><c:forEach var="v" items="${requestScope.variables}"><li><c:out value="${v.m_sVariableName}|${v.m_sVariableViewName}|${v.m_sVariableType}"/></li></c:forEach></ul>
<form method="post" action="<c:url value="/ProcessEmailNotificaton.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processPackageId <input name="processPackageId" value="<c:out value="${param['processPackageId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
