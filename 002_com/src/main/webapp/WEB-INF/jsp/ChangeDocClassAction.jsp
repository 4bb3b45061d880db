<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ChangeDocClass</h1>
<table id="alDirectories">
  <tr><th>Id</th><th>Name</th><th>Size</th><th>Threshold</th><th>Free space</th></tr>
  <c:forEach var="d" items="${requestScope['alDirectories']}">
    <tr><td><c:out value="${d.id}"/></td><td><c:out value="${d.directoryName}"/></td><td><c:out value="${d.directorySize}"/></td><td><c:out value="${d.directoryThreshold}"/></td><td><c:out value="${d.directoryFreeSpace}"/></td></tr>
  </c:forEach>
</table>
<table id="alDocClasses">
  <tr><th>Id</th><th>Name</th><th>Description</th></tr>
  <c:forEach var="dc" items="${requestScope['alDocClasses']}">
    <tr><td><c:out value="${dc.id}"/></td><td><c:out value="${dc.name}"/></td><td><c:out value="${dc.description}"/></td></tr>
  </c:forEach>
</table>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="messageType">messageType: <c:out value="${requestScope['messageType']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
