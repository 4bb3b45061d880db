<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeDocClassProtection</h1>
<%@ include file="/WEB-INF/jsp/alDocClassProtection.jspf" %>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="protectionSource">protectionSource: <c:out value="${requestScope['protectionSource']}"/></div>
<form method="post" action="<c:url value="/ChangeDocClassProtection.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>protectionSource <input name="protectionSource" value="<c:out value="${param['protectionSource']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
