<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ColorPicker</h1>
<div id="color">color: <c:out value="${requestScope['color']}"/></div>
<form method="post" action="<c:url value="/ColorPicker.do"/>">
  <label>offsetX <input name="offsetX" value="<c:out value="${param['offsetX']}"/>"/></label>
  <label>offsetY <input name="offsetY" value="<c:out value="${param['offsetY']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
