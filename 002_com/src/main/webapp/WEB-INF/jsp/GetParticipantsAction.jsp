<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetParticipants</h1>
<div id="alParticipantList">alParticipantList: <c:out value="${requestScope['alParticipantList']}"/></div>
<form method="post" action="<c:url value="/GetParticipants.do"/>">
  <label>processName <input name="processName" value="<c:out value="${param['processName']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
