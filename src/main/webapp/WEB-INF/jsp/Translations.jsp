<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Translations</h1>
<c:set var="locale" value="${empty param.locale ? 'en' : param.locale}"/>
<ul class="apiList" id="translationTypes" data-api="<c:url value="/api/i18n/types"/>" data-text="translatedName"></ul>
<h2>Changed system translations (<c:out value="${locale}"/>)</h2>
<c:url var="changed" value="/api/i18n/types/system/locales/${locale}/translations/custom"/>
<ul class="apiList" id="changedTranslations" data-api="<c:out value="${changed}"/>"
    data-text="key,value"></ul>
<form><label>Locale <input name="locale" value="<c:out value="${locale}"/>"/></label> <input type="submit"/></form>
<%@ include file="/WEB-INF/jsp/apiList.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
