<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetViewVariableList</h1>
<ul id="viewVariableList">
<c:forEach items="${requestScope['viewVariableList']}" var="variable">
  <li data-id="<c:out value="${variable.variableId}"/>"><c:out value="${variable.variableName}"/></li>
</c:forEach>
</ul>
<form method="post" action="<c:url value="/GetViewVariableList.do"/>">
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
