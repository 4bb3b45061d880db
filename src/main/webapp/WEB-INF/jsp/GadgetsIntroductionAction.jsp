<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<div class="gadget-introduction" data-owner="<c:out value="${requestScope['owner']}"/>">
  <p>A dashboard holds gadgets. Drag a gadget by its title to move it; its corner changes its size.</p>
  <c:if test="${requestScope['owner']}"><p class="owner">This dashboard is yours: add gadgets to it and share it with others.</p></c:if>
</div>
