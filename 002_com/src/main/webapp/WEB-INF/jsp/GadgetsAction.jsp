<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Gadgets</h1>
<div id="gadget">gadget: <c:out value="${requestScope['gadget']}"/></div>
<div id="gadgetId">gadgetId: <c:out value="${requestScope['gadgetId']}"/></div>
<div id="gadgetUrl">gadgetUrl: <c:out value="${requestScope['gadgetUrl']}"/></div>
<div id="generateDate">generateDate: <c:out value="${requestScope['generateDate']}"/></div>
<form method="post" action="<c:url value="/Gadgets.do"/>">
  <label>gadget <input name="gadget" value="<c:out value="${param['gadget']}"/>"/></label>
  <label>system <input name="system" value="<c:out value="${param['system']}"/>"/></label>
  <label>url <input name="url" value="<c:out value="${param['url']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
