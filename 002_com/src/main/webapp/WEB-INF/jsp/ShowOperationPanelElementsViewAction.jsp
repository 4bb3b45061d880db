<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowOperationPanelElementsView</h1>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<div id="alOperationPanelParams">alOperationPanelParams: <c:out value="${requestScope['alOperationPanelParams']}"/></div>
<div id="operationPanelName">operationPanelName: <c:out value="${requestScope['operationPanelName']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
