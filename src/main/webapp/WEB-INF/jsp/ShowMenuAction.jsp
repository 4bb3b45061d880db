<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<ul id="menu">
  <c:forEach items="${requestScope.primaryMenuItems}" var="item"><li><a href="<c:url value="${item.path}"/>"><c:out value="${item.name}"/></a></li></c:forEach>
  <c:forEach items="${requestScope.alMenuItems}" var="item"><li><a href="<c:url value="${item.path}"/>"><c:out value="${item.name}"/></a></li></c:forEach>
</ul>
