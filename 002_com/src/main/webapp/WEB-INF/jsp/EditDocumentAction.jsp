<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditDocument</h1>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="source">source: <c:out value="${requestScope['source']}"/></div>
<form method="post" action="<c:url value="/EditDocument.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <label>documentId <input name="documentId" value="<c:out value="${param['documentId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
