<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>EditComboBoxParameter</h1>
<div id="key">key: <c:out value="${requestScope['key']}"/></div>
<div id="values">values: <c:out value="${requestScope['values']}"/></div>
<form method="post" action="<c:url value="/EditComboBoxParameter.do"/>">
  <label>key <input name="key" value="<c:out value="${param['key']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
