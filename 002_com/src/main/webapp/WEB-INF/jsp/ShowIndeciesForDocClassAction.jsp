<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>ShowIndeciesForDocClass</h1>
<div id="alDocClassIndecies">alDocClassIndecies: <c:out value="${requestScope['alDocClassIndecies']}"/></div>
<div id="alDocClasses">alDocClasses: <c:out value="${requestScope['alDocClasses']}"/></div>
<div id="alIndecies">alIndecies: <c:out value="${requestScope['alIndecies']}"/></div>
<div id="docclassId">docclassId: <c:out value="${requestScope['docclassId']}"/></div>
<div id="linkId">linkId: <c:out value="${requestScope['linkId']}"/></div>
<form method="post" action="<c:url value="/ShowIndeciesForDocClass.do"/>">
  <label>docclassId <input name="docclassId" value="<c:out value="${param['docclassId']}"/>"/></label>
  <label>linkId <input name="linkId" value="<c:out value="${param['linkId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
