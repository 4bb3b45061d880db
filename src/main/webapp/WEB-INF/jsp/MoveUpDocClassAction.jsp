<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>MoveUpDocClass</h1>
<%@ include file="/WEB-INF/jsp/alDocClasses.jspf" %>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<form method="post" action="<c:url value="/MoveUpDocClass.do"/>">
  <label>docClassId <input name="docClassId" value="<c:out value="${param['docClassId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
