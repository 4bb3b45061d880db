<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Indecies</h1>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<form method="post" action="<c:url value="/Indecies.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
