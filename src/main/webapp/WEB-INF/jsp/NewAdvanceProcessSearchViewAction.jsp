<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>NewAdvanceProcessSearchView</h1>
<div id="searchId">searchId: <c:out value="${requestScope['searchId']}"/></div>
<div id="viewId">viewId: <c:out value="${requestScope['viewId']}"/></div>
<c:if test="${not empty requestScope.searchId}">
<c:url var="results" value="/api/search/advance/${requestScope.searchId}${empty requestScope.viewId ? '' : '/view/'}${requestScope.viewId}"/>
<table id="results" data-api="<c:out value="${results}"/>"></table>
<script>
var table = document.getElementById('results');
fetch(table.getAttribute('data-api') + '?start=0&limit=100').then(function (r) { return r.json(); }).then(function (answer) {
  answer.data.forEach(function (row) {
    var tr = table.insertRow();
    row.values.forEach(function (v) { tr.insertCell().textContent = v.value; });
  });
});
</script>
</c:if>
<form method="post" action="<c:url value="/NewAdvanceProcessSearchView.do"/>">
  <label>searchId <input name="searchId" value="<c:out value="${param['searchId']}"/>"/></label>
  <label>viewId <input name="viewId" value="<c:out value="${param['viewId']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
