<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Indecies</h1>
<%@ include file="/WEB-INF/jsp/alIndecies.jspf" %>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<form method="post" action="<c:url value="/Indecies.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
