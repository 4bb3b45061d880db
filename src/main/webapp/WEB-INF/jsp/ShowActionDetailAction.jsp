<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowActionDetail</h1>
<div id="actionProcess">actionProcess: <c:out value="${requestScope['actionProcess']}"/></div>
<div id="actionSource">actionSource: <c:out value="${requestScope['actionSource']}"/></div>
<div id="actionType">actionType: <c:out value="${requestScope['actionType']}"/></div>
<%@ include file="/WEB-INF/jsp/alIndecies.jspf" %>
<table id="alVariables">
  <tr><th>Name</th><th>View name</th><th>Type</th></tr>
  <c:forEach var="v" items="${requestScope['alVariables']}">
    <tr><td><c:out value="${v.m_sVariableName}"/></td><td><c:out value="${v.m_sVariableViewName}"/></td><td><c:out value="${v.m_sVariableType}"/></td></tr>
  </c:forEach>
</table>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<table id="procTypes">
  <tr><th>Id</th><th>Name</th><th>Version</th></tr>
  <c:forEach var="t" items="${requestScope['procTypes']}">
    <tr><td><c:out value="${t.SProcTypeId}"/></td><td><c:out value="${t.SProcTypeName}"/></td><td><c:out value="${t.SVersion}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/ShowActionDetail.do"/>">
  <label>actionProcess <input name="actionProcess" value="<c:out value="${param['actionProcess']}"/>"/></label>
  <label>actionSource <input name="actionSource" value="<c:out value="${param['actionSource']}"/>"/></label>
  <label>actionType <input name="actionType" value="<c:out value="${param['actionType']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
