<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditUser</h1>
<div id="alDomains">alDomains: <c:out value="${requestScope['alDomains']}"/></div>
<div id="groupInfo">groupInfo: <c:out value="${requestScope['groupInfo']}"/></div>
<div id="positionInfo">positionInfo: <c:out value="${requestScope['positionInfo']}"/></div>
<div id="session-userDataForm">userDataForm: <c:out value="${sessionScope['userDataForm']}"/></div>
<form method="post" action="<c:url value="/EditUser.do"/>">
  <label>displayTagId <input name="displayTagId" value="<c:out value="${param['displayTagId']}"/>"/></label>
  <label>userId <input name="userId" value="<c:out value="${param['userId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
