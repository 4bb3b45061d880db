<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetOrgStructDataList</h1>
<div id="OrgUnitList">OrgUnitList: <c:out value="${requestScope['OrgUnitList']}"/></div>
<div id="PositionsList">PositionsList: <c:out value="${requestScope['PositionsList']}"/></div>
<div id="RoleIdNameList">RoleIdNameList: <c:out value="${requestScope['RoleIdNameList']}"/></div>
<div id="filtering">filtering: <c:out value="${requestScope['filtering']}"/></div>
<div id="sourceType">sourceType: <c:out value="${requestScope['sourceType']}"/></div>
<form method="post" action="<c:url value="/GetOrgStructDataList.do"/>">
  <label>filtering <input name="filtering" value="<c:out value="${param['filtering']}"/>"/></label>
  <label>type <input name="type" value="<c:out value="${param['type']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
