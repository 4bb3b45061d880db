<%@ include file="/WEB-INF/jsp/ShowCommentsAction.jsp" %>
