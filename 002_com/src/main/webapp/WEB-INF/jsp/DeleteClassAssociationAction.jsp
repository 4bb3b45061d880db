<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DeleteClassAssociation</h1>
<div id="alAssociations">alAssociations: <c:out value="${requestScope['alAssociations']}"/></div>
<div id="audit">audit: <c:out value="${requestScope['audit']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<form method="post" action="<c:url value="/DeleteClassAssociation.do"/>">
  <label>associationId <input name="associationId" value="<c:out value="${param['associationId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
