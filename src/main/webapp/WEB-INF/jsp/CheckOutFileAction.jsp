<%-- generated --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>CheckOutFile</h1>
<div id="fileToDownload">fileToDownload: <c:out value="${requestScope['fileToDownload']}"/></div>
<div id="message">message: <c:out value="${requestScope['message']}"/></div>
<div id="resultList">resultList: <c:out value="${requestScope['resultList']}"/></div>
<form method="post" action="<c:url value="/CheckOutFile.do"/>">
  <label>fileId <input name="fileId" value="<c:out value="${param['fileId']}"/>"/></label>
  <label>forward <input name="forward" value="<c:out value="${param['forward']}"/>"/></label>
  <input type="submit"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
