<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDocumentInformation</h1>
<c:set var="d" value="${requestScope['documentData']}"/>
<table id="documentData">
  <tr><th>File</th><th>Name</th><th>Description</th><th>Document class</th><th>Owner</th><th>Date</th><th>State</th></tr>
  <tr><td><c:out value="${d.LFileId}"/></td><td><c:out value="${d.org_name}"/></td><td><c:out value="${d.description}"/></td><td><c:out value="${d.LDocClassName}"/></td><td><c:out value="${d.owner}"/></td><td><c:out value="${d.date}"/></td><td><c:out value="${d.state}"/></td></tr>
</table>
<div id="documentLinkTemplate">documentLinkTemplate: <c:out value="${requestScope['documentLinkTemplate']}"/></div>
<ul id="indices">
<c:forEach var="index" items="${requestScope['indices']}">
  <li><c:out value="${index.name}"/>: <c:out value="${index.value}"/></li>
</c:forEach>
</ul>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<table id="versions">
  <tr><th>Version</th><th>File</th><th>Name</th><th>State</th><th>Uploader</th><th>Date</th><th>Comment</th></tr>
  <c:forEach var="v" items="${requestScope['versions']}">
    <tr><td><c:out value="${v.version}"/></td><td><c:out value="${v.fileid}"/></td><td><c:out value="${v.org_name}"/></td><td><c:out value="${v.state}"/></td><td><c:out value="${v.uploader}"/></td><td><c:out value="${v.file_date}"/></td><td><c:out value="${v.comment}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/ShowDocumentInformation.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <label>fileId <input name="fileId" value="<c:out value="${param['fileId']}"/>"/></label>
  <label>key <input name="key" value="<c:out value="${param['key']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
