<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>GetEventsForMonth</h1>
<ul id="eventList">
<c:forEach items="${requestScope['eventList']}" var="event">
  <li><c:out value="${event.taskType}"/>|<c:out value="${event.procIds}"/>|<c:out value="${event.actNames}"/></li>
</c:forEach>
</ul>
<form method="post" action="<c:url value="/GetEventsForMonth.do"/>">
  <label>date <input name="date" value="<c:out value="${param['date']}"/>"/></label>
  <label>date2 <input name="date2" value="<c:out value="${param['date2']}"/>"/></label>
  <label>year <input name="year" value="<c:out value="${param['year']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
