<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowFile</h1>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<div id="docClassId">docClassId: <c:out value="${requestScope['docClassId']}"/></div>
<div id="extension">extension: <c:out value="${requestScope['extension']}"/></div>
<div id="fileId">fileId: <c:out value="${requestScope['fileId']}"/></div>
<div id="isBuildAssociatedDocumentsTab">isBuildAssociatedDocumentsTab: <c:out value="${requestScope['isBuildAssociatedDocumentsTab']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="originalFilename">originalFilename: <c:out value="${requestScope['originalFilename']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="processRightKey">processRightKey: <c:out value="${requestScope['processRightKey']}"/></div>
<div id="sandboxed">sandboxed: <c:out value="${requestScope['sandboxed']}"/></div>
<form method="post" action="<c:url value="/ShowFile.do"/>">
  <label>activityId <input name="activityId" value="<c:out value="${param['activityId']}"/>"/></label>
  <label>applet <input name="applet" value="<c:out value="${param['applet']}"/>"/></label>
  <label>fileName <input name="fileName" value="<c:out value="${param['fileName']}"/>"/></label>
  <label>key <input name="key" value="<c:out value="${param['key']}"/>"/></label>
  <label>processId <input name="processId" value="<c:out value="${param['processId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
