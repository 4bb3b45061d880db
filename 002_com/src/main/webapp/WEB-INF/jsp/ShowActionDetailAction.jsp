<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowActionDetail</h1>
<div id="actionProcess">actionProcess: <c:out value="${requestScope['actionProcess']}"/></div>
<div id="actionSource">actionSource: <c:out value="${requestScope['actionSource']}"/></div>
<div id="actionType">actionType: <c:out value="${requestScope['actionType']}"/></div>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="alVariables">alVariables: <c:out value="${requestScope['alVariables']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="procTypes">procTypes: <c:out value="${requestScope['procTypes']}"/></div>
<form method="post" action="<c:url value="/ShowActionDetail.do"/>">
  <label>actionProcess <input name="actionProcess" value="<c:out value="${param['actionProcess']}"/>"/></label>
  <label>actionSource <input name="actionSource" value="<c:out value="${param['actionSource']}"/>"/></label>
  <label>actionType <input name="actionType" value="<c:out value="${param['actionType']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
