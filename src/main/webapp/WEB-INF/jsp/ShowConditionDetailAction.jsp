<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowConditionDetail</h1>
<%@ include file="/WEB-INF/jsp/alIndecies.jspf" %>
<div id="conditionRight">conditionRight: <c:out value="${requestScope['conditionRight']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="isGroup">isGroup: <c:out value="${requestScope['isGroup']}"/></div>
<div id="resourceName">resourceName: <c:out value="${requestScope['resourceName']}"/></div>
<div id="window">window: <c:out value="${requestScope['window']}"/></div>
<form method="post" action="<c:url value="/ShowConditionDetail.do"/>">
  <label>conditionRight <input name="conditionRight" value="<c:out value="${param['conditionRight']}"/>"/></label>
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>isGroup <input name="isGroup" value="<c:out value="${param['isGroup']}"/>"/></label>
  <label>resourceName <input name="resourceName" value="<c:out value="${param['resourceName']}"/>"/></label>
  <label>window <input name="window" value="<c:out value="${param['window']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
