<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowArchiveDocuments</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<ul id="alDocClasses">
<c:forEach var="documentClass" items="${requestScope['alDocClasses']}">
  <li><a href="<c:url value="/ShowIndexesForArchiveSearch.do"><c:param name="docclassId" value="${documentClass.id}"/></c:url>"><c:out value="${documentClass.name}"/></a></li>
</c:forEach>
</ul>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="realusername">realusername: <c:out value="${requestScope['realusername']}"/></div>
<form method="post" action="<c:url value="/ShowArchiveDocuments.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
