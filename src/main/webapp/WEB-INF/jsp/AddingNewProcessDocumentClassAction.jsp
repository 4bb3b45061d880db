<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>AddingNewProcessDocumentClass</h1>
<ul id="alDocClasses"><c:forEach var="d" items="${requestScope.alDocClasses}"><li><c:out value="${d.id}:${d.name}"/></li></c:forEach></ul>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<div id="procTypeId">procTypeId: <c:out value="${requestScope['procTypeId']}"/></div>
<form method="post" action="<c:url value="/AddingNewProcessDocumentClass.do"/>">
  <label>message <input name="message" value="<c:out value="${param['message']}"/>"/></label>
  <label>messageType <input name="messageType" value="<c:out value="${param['messageType']}"/>"/></label>
  <label>procTypeId <input name="procTypeId" value="<c:out value="${param['procTypeId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
