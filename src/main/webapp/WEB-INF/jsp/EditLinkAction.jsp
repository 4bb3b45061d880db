<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Document set <c:out value="${requestScope['linkId']}"/></h1>
<form method="post" action="<c:url value="/EditLink.do"/>">
  <input type="hidden" name="linkId" value="<c:out value="${requestScope['linkId']}"/>"/>
  <label>linkName <input name="linkName" value="<c:out value="${requestScope['AddLinkForm'].linkName}"/>"/></label>
  <label>linkDescr <input name="linkDescr" value="<c:out value="${requestScope['AddLinkForm'].linkDescr}"/>"/></label>
  <input type="submit"/>
</form>
<table id="alLinks">
  <c:forEach items="${requestScope['alLinks']}" var="link">
  <tr class="link"><td><c:out value="${link.id}"/></td><td class="name"><c:out value="${link.name}"/></td></tr>
  </c:forEach>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
