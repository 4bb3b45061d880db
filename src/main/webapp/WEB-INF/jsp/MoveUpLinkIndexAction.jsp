<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>MoveUpLinkIndex</h1>
<%@ include file="/WEB-INF/jsp/linkIndecies.jspf" %>
<form method="post" action="<c:url value="/MoveUpLinkIndex.do"/>">
  <label>indexId <input name="indexId" value="<c:out value="${param['indexId']}"/>"/></label>
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
