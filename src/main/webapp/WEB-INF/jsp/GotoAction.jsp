<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Goto</h1>
<table id="alDocuments">
  <tr><th>File</th><th>Document class</th><th>Indexes</th></tr>
  <c:forEach var="d" items="${requestScope['alDocuments']}">
    <tr><td><c:out value="${d.LFileId}"/></td><td><c:out value="${d.LDocClassName}"/></td><td><c:forEach var="i" items="${d.alIndecies}"><c:out value="${i.name}"/>: <c:out value="${i.value}"/>; </c:forEach></td></tr>
  </c:forEach>
</table>
<table id="alIndecies">
  <tr><th>Id</th><th>Name</th></tr>
  <c:forEach var="index" items="${requestScope['alIndecies']}">
    <tr><td><c:out value="${index.id}"/></td><td><c:out value="${index['class'].simpleName == 'LinkIndex' ? index.name : index.indexName}"/></td></tr>
  </c:forEach>
</table>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="name">name: <c:out value="${requestScope['name']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<table id="session-alDocuments">
  <tr><th>File</th><th>Document class</th><th>Indexes</th></tr>
  <c:forEach var="d" items="${sessionScope['alDocuments']}">
    <tr><td><c:out value="${d.LFileId}"/></td><td><c:out value="${d.LDocClassName}"/></td><td><c:forEach var="i" items="${d.alIndecies}"><c:out value="${i.name}"/>: <c:out value="${i.value}"/>; </c:forEach></td></tr>
  </c:forEach>
</table>
<table id="session-alDocumentsA">
  <tr><th>File</th><th>Document class</th><th>Indexes</th></tr>
  <c:forEach var="d" items="${sessionScope['alDocumentsA']}">
    <tr><td><c:out value="${d.LFileId}"/></td><td><c:out value="${d.LDocClassName}"/></td><td><c:forEach var="i" items="${d.alIndecies}"><c:out value="${i.name}"/>: <c:out value="${i.value}"/>; </c:forEach></td></tr>
  </c:forEach>
</table>
<form method="post" action="<c:url value="/Goto.do"/>">
  <label>indices <input name="indices" value="<c:out value="${param['indices']}"/>"/></label>
  <label>name <input name="name" value="<c:out value="${param['name']}"/>"/></label>
  <label>search <input name="search" value="<c:out value="${param['search']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
