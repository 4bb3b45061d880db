<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeProcessDocumentClassType</h1>
<%@ include file="/WEB-INF/jsp/alProcessDocClasses.jspf" %>
<div id="auditSuccess">auditSuccess: <c:out value="${requestScope['auditSuccess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="processDocClassType">processDocClassType: <c:out value="${requestScope['processDocClassType']}"/></div>
<form method="post" action="<c:url value="/ChangeProcessDocumentClassType.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <label>processDocClassType <input name="processDocClassType" value="<c:out value="${param['processDocClassType']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
