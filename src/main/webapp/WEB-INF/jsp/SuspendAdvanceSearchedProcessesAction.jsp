<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SuspendAdvanceSearchedProcesses</h1>
<div id="session-message">message: <c:out value="${sessionScope['message']}"/></div>
<div id="session-processaction">processaction: <c:out value="${sessionScope['processaction']}"/></div>
<form method="post" action="<c:url value="/SuspendAdvanceSearchedProcesses.do"/>">
  <label>amount <input name="amount" value="<c:out value="${param['amount']}"/>"/></label>
  <label>searchId <input name="searchId" value="<c:out value="${param['searchId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
