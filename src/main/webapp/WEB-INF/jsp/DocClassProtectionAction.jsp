<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DocClassProtection</h1>
<%@ include file="/WEB-INF/jsp/alDocClassProtection.jspf" %>
<div id="docClassName">docClassName: <c:out value="${requestScope['docClassName']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="protectionSource">protectionSource: <c:out value="${requestScope['protectionSource']}"/></div>
<form method="post" action="<c:url value="/DocClassProtection.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>tableAction <input name="tableAction" value="<c:out value="${param['tableAction']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
