<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditDocClassProtection</h1>
<div id="conditionalEditOnly">conditionalEditOnly: <c:out value="${requestScope['conditionalEditOnly']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="isGroup">isGroup: <c:out value="${requestScope['isGroup']}"/></div>
<%@ include file="/WEB-INF/jsp/lConditionalProtectionTables.jspf" %>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="userName">userName: <c:out value="${requestScope['userName']}"/></div>
<form method="post" action="<c:url value="/EditDocClassProtection.do"/>">
  <label>conditionalEditOnly <input name="conditionalEditOnly" value="<c:out value="${param['conditionalEditOnly']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>internal <input name="internal" value="<c:out value="${param['internal']}"/>"/></label>
  <label>isGroup <input name="isGroup" value="<c:out value="${param['isGroup']}"/>"/></label>
  <label>userName <input name="userName" value="<c:out value="${param['userName']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
