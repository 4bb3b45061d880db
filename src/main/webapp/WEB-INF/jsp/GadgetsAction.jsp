<%@ include file="/WEB-INF/jsp/header.jspf" %>
<c:set var="shownGadget" value="${requestScope['com.valdador.plugin.dashboard.gadget']}"/>
<div class="gadget" id="gadget-<c:out value="${requestScope['gadgetId']}"/>" data-url="<c:out value="${requestScope['gadgetUrl']}"/>" data-generated="<c:out value="${requestScope['generateDate']}"/>">
  <div class="gadget-data" data-gadget="<c:out value="${requestScope['gadget']}"/>"></div>
  <h2><c:out value="${shownGadget.name}"/></h2>
  <div class="gadget-body"><c:if test="${not empty shownGadget.url}"><c:import url="/${shownGadget.url}"/></c:if></div>
</div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
