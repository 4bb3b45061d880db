<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ProcessDocumentClass</h1>
<%@ include file="/WEB-INF/jsp/alProcessDocClasses.jspf" %>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<div id="processDocClassType">processDocClassType: <c:out value="${requestScope['processDocClassType']}"/></div>
<form method="post" action="<c:url value="/ProcessDocumentClass.do"/>">
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
