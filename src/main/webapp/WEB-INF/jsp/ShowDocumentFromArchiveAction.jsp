<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDocumentFromArchive</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/ShowDocumentFromArchive.do"/>">
  <label>index <input name="index" value="<c:out value="${param['index']}"/>"/></label>
  <label>indexName <input name="indexName" value="<c:out value="${param['indexName']}"/>"/></label>
  <label>object <input name="object" value="<c:out value="${param['object']}"/>"/></label>
  <label>objectName <input name="objectName" value="<c:out value="${param['objectName']}"/>"/></label>
  <label>type <input name="type" value="<c:out value="${param['type']}"/>"/></label>
  <label>value <input name="value" value="<c:out value="${param['value']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
