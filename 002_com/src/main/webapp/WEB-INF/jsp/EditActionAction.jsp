<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditAction</h1>
<div id="actionId">actionId: <c:out value="${requestScope['actionId']}"/></div>
<div id="actionURL">actionURL: <c:out value="${requestScope['actionURL']}"/></div>
<div id="addActionForm">addActionForm: <c:out value="${requestScope['addActionForm']}"/></div>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="alVariables">alVariables: <c:out value="${requestScope['alVariables']}"/></div>
<div id="procTypes">procTypes: <c:out value="${requestScope['procTypes']}"/></div>
<form method="post" action="<c:url value="/EditAction.do"/>">
  <label>actionId <input name="actionId" value="<c:out value="${param['actionId']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
