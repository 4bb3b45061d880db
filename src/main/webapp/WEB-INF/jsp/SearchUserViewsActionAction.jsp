<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>SearchUserViewsAction</h1>
<%@ include file="/WEB-INF/jsp/hmUserSearchVariables.jspf" %>
<div id="session-m_bExternalSearch">m_bExternalSearch: <c:out value="${sessionScope['m_bExternalSearch']}"/></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
