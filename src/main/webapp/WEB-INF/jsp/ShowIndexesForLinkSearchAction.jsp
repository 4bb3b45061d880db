<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Search in <c:out value="${requestScope['linkName']}"/></h1>
<div id="preventSearch">preventSearch: <c:out value="${requestScope['preventSearch']}"/></div>
<form method="post" action="<c:url value="/SearchLinks.do"/>">
  <input type="hidden" name="lines[0].varName" value="linkId"/>
  <input type="hidden" name="lines[0].varValue" value="<c:out value="${requestScope['linkId']}"/>"/>
  <c:forEach items="${requestScope['indexFilters']}" var="index" varStatus="s">
  <div class="index">
    <input type="hidden" name="lines[${s.count}].varName" value="<c:out value="${index.id}"/>"/>
    <label class="indexName"><c:out value="${index.translatedIndexName}"/> <input name="lines[${s.count}].varValue"/></label>
    <label>show <input type="checkbox" name="lines[${s.count}].varShow" checked/></label>
  </div>
  </c:forEach>
  <c:forEach items="${sessionScope['alDocClasses']}" var="checkbox" varStatus="s">
  <div class="docClass">
    <input type="hidden" name="docclasses[${s.index}].varID" value="<c:out value="${checkbox.documentClass.id}"/>"/>
    <label class="docClassName"><c:out value="${checkbox.documentClass.name}"/>
      <input type="checkbox" name="docclasses[${s.index}].varValue" <c:if test="${checkbox.disabled}">disabled</c:if> checked/></label>
  </div>
  </c:forEach>
  <label>dateStart <input name="dateStart"/></label>
  <label>dateFinish <input name="dateFinish"/></label>
  <label>showDate <input type="checkbox" name="showDate"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
