<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditDocClass</h1>
<div id="addDocClassesForm">addDocClassesForm: <c:out value="${requestScope['addDocClassesForm']}"/></div>
<div id="alDirectories">alDirectories: <c:out value="${requestScope['alDirectories']}"/></div>
<form method="post" action="<c:url value="/EditDocClass.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
