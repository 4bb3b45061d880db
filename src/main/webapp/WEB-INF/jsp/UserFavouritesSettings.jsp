<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Favourites</h1>
<ul class="apiList" id="favouriteSets" data-api="<c:url value="/api/favourites/rest/sets"/>" data-text="name,description"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
