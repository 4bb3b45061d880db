<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingDocumentTemplates</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="alDocClasses">alDocClasses: <c:out value="${requestScope['alDocClasses']}"/></div>
<div id="alDocumentTemplates">alDocumentTemplates: <c:out value="${requestScope['alDocumentTemplates']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<form method="post" action="<c:url value="/AddingDocumentTemplates.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
