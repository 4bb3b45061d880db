<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetOperationPanelElements</h1>
<ul id="alUserViewItems">
<c:forEach items="${requestScope['alUserViewItems']}" var="item">
  <li data-id="<c:out value="${item.SViewId}"/>" data-parent="<c:out value="${item.SParentId}"/>"><c:out value="${item.SViewName}"/></li>
</c:forEach>
</ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
