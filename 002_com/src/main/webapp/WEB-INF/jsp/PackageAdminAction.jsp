<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>PackageAdmin</h1>
<%-- The packages in the XPDL repository (<home>/xpdl) are listed and handled by PackageManagementServlet. --%>
<c:url var="packageServlet" value="/com.talrarex.servlet.packages.PackageManagementServlet.customServlet"/>
<p><a id="packageFiles" href="${packageServlet}">XPDL files</a></p>
<form id="loadPackage" method="post" action="${packageServlet}">
  <input type="hidden" name="actionType" value="loadPackage"/>
  <label>xpdlname <input name="xpdlname"/></label>
  <input type="submit" value="Load"/>
</form>
<form id="updatePackage" method="post" action="${packageServlet}">
  <input type="hidden" name="actionType" value="updatePackage"/>
  <label>packageId <input name="packageId"/></label>
  <label><input type="checkbox" name="updateFilledTables" value="true"/> updateFilledTables</label>
  <input type="submit" value="Update"/>
</form>
<form id="closePackage" method="post" action="${packageServlet}">
  <input type="hidden" name="actionType" value="closePackage"/>
  <label>packageId <input name="packageId"/></label>
  <label>packageVersion <input name="packageVersion"/></label>
  <input type="submit" value="Close"/>
</form>
<form id="clearPackage" method="post" action="${packageServlet}">
  <input type="hidden" name="actionType" value="clearPackage"/>
  <label>packageId <input name="packageId"/></label>
  <input type="submit" value="Remove unused versions"/>
</form>
<form id="updatePackageCache" method="post" action="${packageServlet}">
  <input type="hidden" name="actionType" value="updatePackageCache"/>
  <input type="submit" value="Refresh package cache"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
