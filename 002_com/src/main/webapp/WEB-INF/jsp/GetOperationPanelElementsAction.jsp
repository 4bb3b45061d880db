<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetOperationPanelElements</h1>
<div id="alUserViewItems">alUserViewItems: <c:out value="${requestScope['alUserViewItems']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
