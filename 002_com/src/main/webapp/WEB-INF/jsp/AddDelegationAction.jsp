<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddDelegation</h1>
<div id="alDelegations">alDelegations: <c:out value="${requestScope['alDelegations']}"/></div>
<div id="continueAdd">continueAdd: <c:out value="${requestScope['continueAdd']}"/></div>
<div id="maxPageSize">maxPageSize: <c:out value="${requestScope['maxPageSize']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="requestURI">requestURI: <c:out value="${requestScope['requestURI']}"/></div>
<form method="post" action="<c:url value="/AddDelegation.do"/>">
  <label>continueAdd <input name="continueAdd" value="<c:out value="${param['continueAdd']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
