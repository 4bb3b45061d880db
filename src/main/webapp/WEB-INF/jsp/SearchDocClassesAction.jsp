<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchDocClasses</h1>
<div id="archiveName">archiveName: <c:out value="${requestScope['archiveName']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="iOffset">iOffset: <c:out value="${requestScope['iOffset']}"/></div>
<div id="canDelete">canDelete: <c:out value="${requestScope['canDelete']}"/></div>
<div id="canPrint">canPrint: <c:out value="${requestScope['canPrint']}"/></div>
<div id="contentSearch">contentSearch: <c:out value="${requestScope['contentSearch']}"/></div>
<div id="contentSearchEnabled">contentSearchEnabled: <c:out value="${requestScope['contentSearchEnabled']}"/></div>
<div id="source">source: <c:out value="${requestScope['source']}"/></div>
<table id="alDocuments">
  <tr>
    <c:forEach var="index" items="${requestScope['alIndecies']}"><th><c:out value="${index.indexName}"/></th></c:forEach>
    <th>file</th>
  </tr>
  <c:forEach var="document" items="${requestScope['alDocuments']}">
  <tr>
    <c:forEach var="index" items="${requestScope['alIndecies']}">
    <td><c:forEach var="value" items="${document.alIndecies}"><c:if test="${value.id == index.id}"><c:out value="${value.value}"/></c:if></c:forEach></td>
    </c:forEach>
    <td><a href="<c:url value="/com.talrarex.servlet.ShowFileServlet.customServlet"><c:param name="fileId" value="${document.LFileId}"/></c:url>"><c:out value="${document.org_name}"/></a></td>
  </tr>
  </c:forEach>
</table>
<c:if test="${requestScope['canPrint'] == 'TRUE'}"><a id="print" href="<c:url value="/PrintSearchedDocuments.do"/>">Documents.pdf</a></c:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
