<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Document set index <c:out value="${requestScope['IndexForm'].indexId}"/></h1>
<form method="post" action="<c:url value="/EditLinkIndex.do"/>">
  <input type="hidden" name="indexId" value="<c:out value="${requestScope['IndexForm'].indexId}"/>"/>
  <input type="hidden" name="linkId" value="<c:out value="${requestScope['IndexForm'].linkId}"/>"/>
  <label>indexName <input name="indexName" value="<c:out value="${requestScope['IndexForm'].indexName}"/>"/></label>
  <label>indexDescription <input name="indexDescription" value="<c:out value="${requestScope['IndexForm'].indexDescription}"/>"/></label>
  <label>indexType <input name="indexType" value="<c:out value="${requestScope['IndexForm'].indexType}"/>"/></label>
  <label>indexValue <input name="indexValue" value="<c:out value="${requestScope['IndexForm'].indexValue}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
