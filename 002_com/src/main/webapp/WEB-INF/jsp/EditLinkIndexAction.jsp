<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditLinkIndex</h1>
<form method="post" action="<c:url value="/EditLinkIndex.do"/>">
  <label>indexId <input name="indexId" value="<c:out value="${param['indexId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
