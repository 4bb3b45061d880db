<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditDocClass</h1>
<c:set var="f" value="${requestScope['addDocClassesForm']}"/>
<table id="addDocClassesForm">
  <tr><th>Id</th><th>Name</th><th>Description</th><th>Directory</th><th>Max file size</th><th>Encoding</th><th>Compressing</th><th>Indexing</th><th>Cipher</th><th>Key length</th><th>Logical connection</th><th>Expiration type</th><th>Expiration</th></tr>
  <tr><td><c:out value="${f.docclassId}"/></td><td><c:out value="${f.docclassName}"/></td><td><c:out value="${f.docclassDescr}"/></td><td><c:out value="${f.directoryName}"/></td><td><c:out value="${f.maxFileSize}"/></td><td><c:out value="${f.docclassEncoding}"/></td><td><c:out value="${f.docclassComperssing}"/></td><td><c:out value="${f.docclassIndexing}"/></td><td><c:out value="${f.cipherAlgorithm}"/></td><td><c:out value="${f.keyLenght}"/></td><td><c:out value="${f.logicalConnection}"/></td><td><c:out value="${f.expireDocumentType}"/></td><td><c:out value="${f.docclassExpiretion}${f.docclassExpiretion2}${f.docclassExpiretion3}"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/alDirectories.jspf" %>
<form method="post" action="<c:url value="/EditDocClass.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
