<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingDocumentTemplates</h1>
<form id="addDocumentFromTemplate" method="post" action="<c:url value="/AddDocumentFromTemplate.do"/>">
  <input type="hidden" name="processId" value="<c:out value="${requestScope['processId']}"/>"/>
  <input type="hidden" name="activityId" value="<c:out value="${requestScope['activityId']}"/>"/>
  <label>templateId <select name="templateId">
    <c:forEach var="template" items="${requestScope['alDocumentTemplates']}">
    <option value="<c:out value="${template.id}"/>"><c:out value="${template.templateName}"/></option>
    </c:forEach>
  </select></label>
  <label>documentClassId <select name="documentClassId">
    <c:forEach var="docClass" items="${requestScope['alDocClasses']}">
    <option value="<c:out value="${docClass.id}"/>"><c:out value="${docClass.docClassName}"/></option>
    </c:forEach>
  </select></label>
  <label>description <input name="description"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
