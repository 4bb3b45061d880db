<%@ include file="/WEB-INF/jsp/header.jspf" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<h1>ShowUserViews</h1>
<div id="ViewAll">ViewAll: <c:out value="${requestScope['ViewAll']}"/></div>
<div id="ViewPrivate">ViewPrivate: <c:out value="${requestScope['ViewPrivate']}"/></div>
<div id="ViewPublic">ViewPublic: <c:out value="${requestScope['ViewPublic']}"/></div>
<div id="activeTab">activeTab: <c:out value="${requestScope['activeTab']}"/></div>
<c:if test="${not empty requestScope.alUserViews}">
<display:table name="requestScope.alUserViews" uid="view" requestURI="ShowUserViews.do"
    decorator="com.talrarex.util.TableDecoratorWrapper" htmlId="alUserViews">
  <display:column property="viewName" title="Name"/>
  <display:column property="shortUserViewsLink" title="Actions"/>
</display:table>
</c:if>
<div id="completedTasksView">completedTasksView: <c:out value="${requestScope['completedTasksView']}"/></div>
<div id="firstResult">firstResult: <c:out value="${requestScope['firstResult']}"/></div>
<div id="iMaxPageSize">iMaxPageSize: <c:out value="${requestScope['iMaxPageSize']}"/></div>
<div id="iPageSize">iPageSize: <c:out value="${requestScope['iPageSize']}"/></div>
<div id="pageSize">pageSize: <c:out value="${requestScope['pageSize']}"/></div>
<div id="showAllViews">showAllViews: <c:out value="${requestScope['showAllViews']}"/></div>
<div id="status_type">status_type: <c:out value="${requestScope['status_type']}"/></div>
<table id="statuses">
  <tr><th>Process</th><th>Process name</th><th>Task</th><th>Task name</th><th>User</th><th>Status</th><th>Date</th><th>Message</th></tr>
  <c:forEach var="s" items="${requestScope['statuses']}">
    <tr><td><c:out value="${s.processId}"/></td><td><c:out value="${s.processName}"/></td><td><c:out value="${s.activityId}"/></td><td><c:out value="${s.activityName}"/></td><td><c:out value="${s.userName}"/></td><td><c:out value="${s.type}"/></td><td><c:out value="${s.createDate}"/></td><td><c:out value="${s.message}"/></td></tr>
  </c:forEach>
</table>
<div id="totalCount">totalCount: <c:out value="${requestScope['totalCount']}"/></div>
<c:if test="${requestScope.ViewPrivate == 'true'}">
<ul class="apiList" id="privateViews" data-api="<c:url value="/api/view/private"/>" data-text="name,description"
    data-link="<c:url value="/SearchViewFromUserView.do"/>?viewId={id}"></ul>
<ul class="apiList" id="publicViews" data-api="<c:url value="/api/view/public"/>" data-text="name,description"
    data-link="<c:url value="/SearchViewFromUserView.do"/>?viewId={id}"></ul>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
</c:if>
<form method="post" action="<c:url value="/ShowUserViews.do"/>">
  <label>status_type <input name="status_type" value="<c:out value="${param['status_type']}"/>"/></label>
  <label>tableRequest <input name="tableRequest" value="<c:out value="${param['tableRequest']}"/>"/></label>
  <label>type <input name="type" value="<c:out value="${param['type']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
