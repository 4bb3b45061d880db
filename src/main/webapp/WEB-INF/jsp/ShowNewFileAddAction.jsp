<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowNewFileAdd</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<form method="post" action="<c:url value="/ShowNewFileAdd.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
