<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Rights to document set <c:out value="${requestScope['linkId']}"/></h1>
<form method="post" action="<c:url value="/EditLinkProtection.do"/>">
  <input type="hidden" name="linkId" value="<c:out value="${requestScope['linkId']}"/>"/>
  <label>userId <input name="userId" value="<c:out value="${requestScope['ProtectionForm'].userName}"/>"/></label>
  <label>isGroup <input name="isGroup" value="<c:out value="${requestScope['ProtectionForm'].isGroup}"/>"/></label>
  <label>rightLevel <input name="rightLevel" value="<c:out value="${requestScope['ProtectionForm'].rightLevel}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
