<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Goto</h1>
<div id="alDocuments">alDocuments: <c:out value="${requestScope['alDocuments']}"/></div>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="name">name: <c:out value="${requestScope['name']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="session-alDocuments">alDocuments: <c:out value="${sessionScope['alDocuments']}"/></div>
<div id="session-alDocumentsA">alDocumentsA: <c:out value="${sessionScope['alDocumentsA']}"/></div>
<form method="post" action="<c:url value="/Goto.do"/>">
  <label>indices <input name="indices" value="<c:out value="${param['indices']}"/>"/></label>
  <label>name <input name="name" value="<c:out value="${param['name']}"/>"/></label>
  <label>search <input name="search" value="<c:out value="${param['search']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
