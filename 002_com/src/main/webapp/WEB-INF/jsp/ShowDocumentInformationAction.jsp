<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDocumentInformation</h1>
<div id="documentData">documentData: <c:out value="${requestScope['documentData']}"/></div>
<div id="documentLinkTemplate">documentLinkTemplate: <c:out value="${requestScope['documentLinkTemplate']}"/></div>
<ul id="indices">
<c:forEach var="index" items="${requestScope['indices']}">
  <li><c:out value="${index.name}"/>: <c:out value="${index.value}"/></li>
</c:forEach>
</ul>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="versions">versions: <c:out value="${requestScope['versions']}"/></div>
<form method="post" action="<c:url value="/ShowDocumentInformation.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <label>fileId <input name="fileId" value="<c:out value="${param['fileId']}"/>"/></label>
  <label>key <input name="key" value="<c:out value="${param['key']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
