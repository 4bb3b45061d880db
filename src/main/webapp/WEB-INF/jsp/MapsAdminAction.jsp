<%@ include file="/WEB-INF/jsp/header.jspf" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<h1>User mappings</h1>
<form method="post" action="<c:url value="/MapsAdmin.do"/>">
  <input type="hidden" name="action" value="filter"/>
  <label>User <input name="userid" value="<c:out value="${sessionScope['filter'].userid}"/>"/></label>
  <label>First name <input name="firstname" value="<c:out value="${sessionScope['filter'].firstname}"/>"/></label>
  <label>Last name <input name="lastname" value="<c:out value="${sessionScope['filter'].lastname}"/>"/></label>
  <label>Group <input name="groupName" value="<c:out value="${sessionScope['filter'].groupName}"/>"/></label>
  <label>Position <input name="position" value="<c:out value="${sessionScope['filter'].position}"/>"/></label>
  <label>Position symbol <input name="positionSymbol" value="<c:out value="${sessionScope['filter'].positionSymbol}"/>"/></label>
  <label>Unit <input name="organizationalUnit" value="<c:out value="${sessionScope['filter'].organizationalUnit}"/>"/></label>
  <label>Unit symbol <input name="organizationalUnitSymbol" value="<c:out value="${sessionScope['filter'].organizationalUnitSymbol}"/>"/></label>
  <label>Role <input name="role" value="<c:out value="${sessionScope['filter'].role}"/>"/></label>
  <input type="submit"/>
</form>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<display:table name="requestScope.usersList" uid="group" requestURI="MapsAdmin.do?action=paging"
    partialList="true" size="requestScope.iMaxPageSize" pagesize="${requestScope['iPageSize']}"
    decorator="com.talrarex.util.UserMappingDecorator">
  <display:column property="userName" title="User" sortable="true"/>
  <display:column property="firstName" title="First name" sortable="true"/>
  <display:column property="lastName" title="Last name" sortable="true"/>
  <display:column property="groupsName" title="Groups"/>
  <display:column property="positionsName" title="Positions"/>
  <display:column property="positionsSymbol" title="Position symbols"/>
  <display:column property="organizationalUnitsName" title="Units"/>
  <display:column property="organizationalUnitsSymbol" title="Unit symbols"/>
  <display:column property="rolesId" title="Role ids"/>
  <display:column property="rolesName" title="Roles"/>
</display:table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
