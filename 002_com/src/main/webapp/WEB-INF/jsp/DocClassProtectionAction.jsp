<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DocClassProtection</h1>
<table id="alDocClassProtection">
  <tr><th>Document class</th><th>User</th><th>Group</th></tr>
  <c:forEach var="p" items="${requestScope['alDocClassProtection']}">
    <tr><td><c:out value="${p.docclassId}"/></td><td><c:out value="${p.userName}"/></td><td><c:out value="${p.isGroupVar}"/></td></tr>
  </c:forEach>
</table>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="protectionSource">protectionSource: <c:out value="${requestScope['protectionSource']}"/></div>
<form method="post" action="<c:url value="/DocClassProtection.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>tableAction <input name="tableAction" value="<c:out value="${param['tableAction']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
