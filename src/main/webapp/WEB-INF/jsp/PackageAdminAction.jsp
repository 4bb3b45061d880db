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
<form id="packageVersions" method="post" action="${packageServlet}">
  <input type="hidden" name="actionType" value="packageVersions"/>
  <label>packageId <input name="packageId"/></label>
  <input type="submit" value="Versions"/>
</form>
<form id="packageDifferences" method="post" action="${packageServlet}">
  <input type="hidden" name="actionType" value="packageDifferences"/>
  <label>packageId <input name="packageId"/></label>
  <label>firstPackageVersion <input name="firstPackageVersion"/></label>
  <label>secondPackageVersion <input name="secondPackageVersion"/></label>
  <input type="submit" value="Differences"/>
</form>
<%-- changes.txt between a version and the newest one (or newPackageVersion) --%>
<form id="xpdlDifference" method="get" action="<c:url value="/api/xpdlDifference"/>">
  <label>packageId <input name="packageId"/></label>
  <label>basePackageVersion <input name="basePackageVersion"/></label>
  <label>newPackageVersion <input name="newPackageVersion"/></label>
  <input type="submit" value="Download differences"/>
</form>
<%-- The processes of a package version: listed, moved to another version (processes: JSON list of {id, procDefId};
     none moves all of the version) or deleted, by PackageProcessesServlet. --%>
<c:url var="processesServlet" value="/com.talrarex.servlet.packages.PackageProcessesServlet.customServlet"/>
<form id="packageProcesses" method="get" action="${processesServlet}">
  <label>packageId <input name="packageId"/></label>
  <label>packageVersion <input name="packageVersion"/></label>
  <input type="submit" value="Processes"/>
</form>
<form id="packageProcessesAction" method="post" action="${processesServlet}">
  <select name="actionType">
    <option value="newest">newest</option>
    <option value="version">version</option>
    <option value="remove">remove</option>
    <option value="check">check</option>
  </select>
  <label>packageId <input name="packageId"/></label>
  <label>packageVersion <input name="packageVersion"/></label>
  <label>version <input name="version"/></label>
  <label>processes <input name="processes"/></label>
  <label><input type="checkbox" name="force" value="true"/> force</label>
  <input type="submit" value="Run"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
