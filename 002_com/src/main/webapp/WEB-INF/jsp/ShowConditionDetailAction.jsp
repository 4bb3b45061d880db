<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowConditionDetail</h1>
<table id="alIndecies">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Type</th><th>Values</th><th>Default</th></tr>
  <c:forEach var="index" items="${requestScope['alIndecies']}">
    <tr><td><c:out value="${index.id}"/></td><td><c:out value="${index.indexName}"/></td><td><c:out value="${index.indexDescription}"/></td><td><c:out value="${index.indexType}"/></td><td><c:out value="${index.indexValues}"/></td><td><c:out value="${index.indexDefaultValue}"/></td></tr>
  </c:forEach>
</table>
<div id="conditionRight">conditionRight: <c:out value="${requestScope['conditionRight']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="isGroup">isGroup: <c:out value="${requestScope['isGroup']}"/></div>
<div id="resourceName">resourceName: <c:out value="${requestScope['resourceName']}"/></div>
<div id="window">window: <c:out value="${requestScope['window']}"/></div>
<form method="post" action="<c:url value="/ShowConditionDetail.do"/>">
  <label>conditionRight <input name="conditionRight" value="<c:out value="${param['conditionRight']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>isGroup <input name="isGroup" value="<c:out value="${param['isGroup']}"/>"/></label>
  <label>resourceName <input name="resourceName" value="<c:out value="${param['resourceName']}"/>"/></label>
  <label>window <input name="window" value="<c:out value="${param['window']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
