<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddDocumentFromTemplate</h1>
<table id="alFiles">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Owner</th><th>Date</th><th>Size</th></tr>
  <c:forEach var="f" items="${requestScope['alFiles']}">
    <tr><td><c:out value="${f.IID}"/></td><td><c:out value="${empty f.m_sVariableViewName ? f.m_sVariableName : f.m_sVariableViewName}"/></td><td><c:out value="${f.m_sDescription}"/></td><td><c:out value="${f.m_sOwner}"/></td><td><c:out value="${f.m_sDate}"/></td><td><c:out value="${f.m_sSize}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/AddDocumentFromTemplate.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>description <input name="description" value="<c:out value="${param['description']}"/>"/></label>
  <label>documentClassId <input name="documentClassId" value="<c:out value="${param['documentClassId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>templateId <input name="templateId" value="<c:out value="${param['templateId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
