<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Found in <c:out value="${requestScope['linkName']}"/></h1>
<div id="errorMessage">errorMessage: <c:out value="${requestScope['errorMessage']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<table id="alDocuments">
  <tr><th>File</th><c:forEach items="${requestScope['alIndecies']}" var="index"><th><c:out value="${index.translatedIndexName}"/></th></c:forEach></tr>
  <c:forEach items="${requestScope['alDocuments']}" var="document">
  <tr class="document"><td class="fileId"><c:out value="${document.LFileId}"/></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/SearchLinks.do"/>">
  <input type="hidden" name="tableRequest" value="true"/>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
