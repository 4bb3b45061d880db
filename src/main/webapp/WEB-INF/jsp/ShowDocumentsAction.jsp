<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowDocuments</h1>
<div id="DocClasses">DocClasses: <c:out value="${requestScope['DocClasses']}"/></div>
<div id="Release">Release: <c:out value="${requestScope['Release']}"/></div>
<div id="ShowDoc">ShowDoc: <c:out value="${requestScope['ShowDoc']}"/></div>
<div id="Templates">Templates: <c:out value="${requestScope['Templates']}"/></div>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<%@ include file="/WEB-INF/jsp/alFiles.jspf" %>
<div id="bRewriteIdxFromDocToProcess">bRewriteIdxFromDocToProcess: <c:out value="${requestScope['bRewriteIdxFromDocToProcess']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="rewriteIdxDocIds">rewriteIdxDocIds: <c:out value="${requestScope['rewriteIdxDocIds']}"/></div>
<form method="post" action="<c:url value="/ShowDocuments.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>message <input name="message" value="<c:out value="${param['message']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
