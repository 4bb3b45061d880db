<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditPosition</h1>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="positionInfo">positionInfo: <c:out value="${requestScope['positionInfo']}"/></div>
<div id="roleIdNameAList">roleIdNameAList: <c:out value="${requestScope['roleIdNameAList']}"/></div>
<form method="post" action="<c:url value="/EditPosition.do"/>">
  <label>positionId <input name="positionId" value="<c:out value="${param['positionId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
