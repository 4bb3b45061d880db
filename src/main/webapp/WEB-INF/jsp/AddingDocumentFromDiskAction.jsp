<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingDocumentFromDisk</h1>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="processId">processId: <c:out value="${requestScope['processId']}"/></div>
<div id="activityId">activityId: <c:out value="${requestScope['activityId']}"/></div>
<form method="post" enctype="multipart/form-data" action="<c:url value="/UploadFile.do"/>">
  <input type="hidden" name="org.apache.struts.taglib.html.TOKEN" value="<c:out value="${sessionScope['org.apache.struts.action.TOKEN']}"/>"/>
  <label>docclassId <select name="docclassId">
    <c:forEach var="documentClass" items="${requestScope['alDocClasses']}">
      <option value="<c:out value="${documentClass.id}"/>"><c:out value="${documentClass.name}"/></option>
    </c:forEach>
  </select></label>
  <input type="hidden" name="processKey" value="<c:out value="${requestScope['processId']}"/>"/>
  <input type="hidden" name="activityId" value="<c:out value="${requestScope['activityId']}"/>"/>
  <input type="hidden" name="redirect" value="<c:out value="${requestScope['redirect']}"/>"/>
  <label>values (indexId%3Dvalue%26...) <input name="values"/></label>
  <label>description <input name="description"/></label>
  <label>asNewVersion <input type="checkbox" name="asNewVersion"/></label>
  <label>file <input type="file" name="theFile"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
