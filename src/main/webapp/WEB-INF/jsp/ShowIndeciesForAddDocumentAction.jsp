<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowIndeciesForAddDocument</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<%@ include file="/WEB-INF/jsp/alDocClasses.jspf" %>
<%@ include file="/WEB-INF/jsp/alIndecies.jspf" %>
<div id="disableIndecies">disableIndecies: <c:out value="${requestScope['disableIndecies']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="processDefId">processDefId: <c:out value="${requestScope['processDefId']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="syncIndecies">syncIndecies: <c:out value="${requestScope['syncIndecies']}"/></div>
<form method="post" action="<c:url value="/ShowIndeciesForAddDocument.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>disableIndecies <input name="disableIndecies" value="<c:out value="${param['disableIndecies']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <label>source <input name="source" value="<c:out value="${param['source']}"/>"/></label>
  <label>syncIndecies <input name="syncIndecies" value="<c:out value="${param['syncIndecies']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
