package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.form.AuditHandler;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.database.sequence.SequenceUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Przechowuje wszystkie informacje niezbędne do zalogowania u audytu zdarzenia.<br>
 * W ramach metod dostępna jest funkcjonalność unikalnej, przyrastającej
 * inkrementacji bazującej na sekwencji bazy danych, zarządzanie początkiem,
 * końcem oraz czasem trwania zdarzenia.
 */
public class Audit implements AuditHandler {

    /**
     * The Constant log.
     */
    private static final Logger log = LoggerFactory.getLogger(Audit.class);

    /**
     * Unikalny identyfikator.
     */
    private long id;

    /**
     * Identyfikator użytkownika który wykonał daną operację.
     */
    private String userId;

    /**
     * Adres IP z którego wykonano daną operację.
     */
    private String ipAddress;

    /**
     * Unikalny identyfikator pod którym reprezentowana jest dana
     * operacja.
     */
    private String threadId;

    /**
     * Nazwa wywołanej usługi typu Audit.
     */
    private String auditType;

    /**
     * Czas w milisekundach rozpoczęcia wykonywania usługi.
     */
    private long auditStarted;

    /**
     * Czas w milisekundach zakończenia wykonywania usługi.
     */
    private long auditStopped;

    /**
     * Czas w milisekundach trwania operacji.
     */
    private long auditDuration;

    /**
     * Status zakończenia wykonaia usługi.
     */
    private boolean auditSuccess;

    /**
     * Parametry wywołanej usługi zapisane jako tekst.
     */
    private String auditParams;

    /**
     * Nazwa kategorii do której należy dana usługa.
     */
    private String auditCategory;

    /**
     * Konstruktor domyślny.
     */
    public Audit() {
        // Text fields start empty rather than null, except auditParams and auditCategory, which
        // remain null.
        this.userId = "";
        this.ipAddress = "";
        this.threadId = "";
        this.auditType = "";
        this.auditStarted = 0;
        this.auditStopped = 0;
        this.auditDuration = 0;
        this.auditSuccess = false;
    }

    /**
     * Tworzy obiekt reprezentujący operacją mieszczącą się pod wywołaniem danego typu
     * usługi audytu.
     *
     * @param userId ID użytkownika, który wykonał daną operację
     * @param auditType Typ usługi audit do logowania
     */
    public Audit(final String userId, final AuditTypes auditType) {
        // auditType must be non-null, since toString() is called on it. With this constructor,
        // ipAddress, threadId and auditParams stay null.
        this.userId = userId;
        this.auditType = auditType.toString();
        this.auditCategory = AuditCategories.getCategoryNameForAudit(auditType);
    }

    /**
     * Zmienia typ rejestrowanego zdarzenia wraz z jego kategorią.
     *
     * @param auditType Nowy typ zdefiniowany przez audyt
     */
    public void changeAuditType(final AuditTypes auditType) {
        // Type and category are replaced together, so the category channel used in log() stays
        // consistent with the type.
        this.auditType = auditType.toString();
        this.auditCategory = AuditCategories.getCategoryNameForAudit(auditType);
    }

    /**
     * Służy do rozpoczęcia monitorowania czasu wykonania danej operacji.
     */
    @Override
    public void start() {
        this.auditStarted = System.currentTimeMillis();
    }

    /**
     * Kończy monitorowanie operacji oraz wylicza czas trwania operacji
     * na podstawie czasu rozpoczęcia oraz zakończenia monitorowania.
     */
    @Override
    public void stop() {
        // The duration is stop minus start in wall-clock milliseconds: started at 1000 and stopped
        // at 1250 gives 250. Without a prior start(), auditStarted is 0 and the duration equals
        // the current time. A clock adjustment between the two calls can make it negative.
        this.auditStopped = System.currentTimeMillis();
        this.auditDuration = (this.auditStopped - this.auditStarted);
    }

    /**
     * Dokonuje zalogowanie audytu - do kanału audytu danej operacji,
     * kanału kategorii oraz kanału audytów całości wraz z zarejestrowaniem
     * stringu reprezentującego statystyki danego audytu.
     */
    @Override
    public void log()  {
        // wartości przekazywane do loggera przez MDC
        long auditId = getAuditId();
        // The id is drawn from the sequence on every call, so calling log() twice on one object
        // uses two different numbers.
        MDC.put("auditId", auditId);
        // Text values pass through escapeSql, which doubles single quotes, so it's becomes it''s.
        // The numeric values are put unchanged as boxed longs.
        MDC.put("userId", StringEscapeUtils.escapeSql(userId));
        MDC.put("auditType", StringEscapeUtils.escapeSql(auditType));
        MDC.put("auditStarted", auditStarted);
        MDC.put("auditStopped", auditStopped);
        MDC.put("auditDuration", auditDuration);
        MDC.put("auditSuccess", StringEscapeUtils.escapeSql(NativeSqlUtils.getBooleanValue(auditSuccess)));
        if (auditParams != null) {
            MDC.put("auditParams", StringEscapeUtils.escapeSql(auditParams));
        }

        // Logger names are AUDIT. plus a name, so one event goes to the all-operations channel, to
        // its category channel and to its type channel. auditCategory and auditType must be
        // non-null here, because String.concat throws NullPointerException on null. The
        // no-argument constructor leaves auditCategory null.
        final org.apache.log4j.Logger allAuditLog =
                org.apache.log4j.Logger.getLogger("AUDIT.".concat(AuditTypes.AUDIT_ALL.toString()));
        final org.apache.log4j.Logger categoryAuditLog =
                org.apache.log4j.Logger.getLogger("AUDIT.".concat(auditCategory));
        final org.apache.log4j.Logger actionAuditLog =
                org.apache.log4j.Logger.getLogger("AUDIT.".concat(auditType));

        // With a duration of 250 and success true, the message ends with ", Czas trwania: 250 ms,
        // Sukces: true".
        String logMsg = auditType.concat(", Czas trwania: ").concat(String.valueOf(auditDuration))
                .concat(" ms");
        logMsg = logMsg.concat(", Sukces: ").concat(String.valueOf(auditSuccess));

        allAuditLog.info(logMsg);
        categoryAuditLog.info(logMsg);
        actionAuditLog.info(logMsg);

        // usuń z MDC
        MDC.remove("auditId");
        // MDC values are held per thread. Every key put above is removed here so that later log
        // lines on the same thread do not carry this event's values.
        MDC.remove("userId");
        MDC.remove("auditType");
        MDC.remove("auditStarted");
        MDC.remove("auditStopped");
        MDC.remove("auditDuration");
        MDC.remove("auditSuccess");
        MDC.remove("auditParams");
    }

    /**
     * Pobiera kolejny numer z sekwencji audytu 'pm_audits_id_seq'.
     *
     * @return the number sequence audita
     */
    private long getAuditId() {
        return SequenceUtils.nextValue("pm_audits_id_seq");
    }

    /**
     * Tworzy obiekt typu Audit z obiektu auditWrapper.
     *
     * @param wrapper Obiekt typu AuditWrapper z którego następuje pobranie danych do
     * zalogowania w audycie
     * @return the audit
     */
    public static Audit create(final AuditWrapper wrapper) {
        // Every field except id is copied, so the result keeps id 0 until setId is called.
        Audit audit = new Audit();
        audit.setUserId(wrapper.getUserId());
        audit.setIpAddress(wrapper.getIpAddress());
        audit.setThreadId(wrapper.getThreadId());
        audit.setAuditType(wrapper.getAuditType());
        audit.setAuditStarted(wrapper.getAuditStarted());
        audit.setAuditStopped(wrapper.getAuditStopped());
        audit.setAuditDuration(wrapper.getAuditDuration());
        audit.setAuditSuccess(wrapper.isAuditSuccess());
        audit.setAuditParams(wrapper.getAuditParams());
        audit.setAuditCategory(wrapper.getAuditCategory());
        return audit;
    }

    /**
     * Tworzy obiekt typu {@link AuditDtoCore} z obiektu gromadzącego informacje o danym auditcie.
     *
     * @return the audit dto core
     */
    public AuditDtoCore toAuditDtoCore() {
        return AuditDtoCore.builder()
                .id(id)
                .userId(userId)
                .ipAddress(ipAddress)
                .threadId(threadId)
                .auditType(auditType)
                .auditStarted(auditStarted)
                .auditStopped(auditStopped)
                .auditDuration(auditDuration)
                .auditSuccess(auditSuccess)
                .auditParams(auditParams)
                .auditCategory(auditCategory)
                .build();
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(final String threadId) {
        this.threadId = threadId;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(final String auditType) {
        this.auditType = auditType;
    }

    public long getAuditStarted() {
        return auditStarted;
    }

    public void setAuditStarted(final long auditStarted) {
        this.auditStarted = auditStarted;
    }

    public long getAuditStopped() {
        return auditStopped;
    }

    public void setAuditStopped(final long auditStopped) {
        this.auditStopped = auditStopped;
    }

    public long getAuditDuration() {
        return auditDuration;
    }

    public void setAuditDuration(final long auditDuration) {
        this.auditDuration = auditDuration;
    }

    public boolean isAuditSuccess() {
        return auditSuccess;
    }

    public void setAuditSuccess(final boolean auditSuccess) {
        this.auditSuccess = auditSuccess;
    }

    public String getAuditParams() {
        return auditParams;
    }

    public void setAuditParams(final String auditParams) {
        this.auditParams = auditParams;
    }

    public String getAuditCategory() {
        return auditCategory;
    }

    public void setAuditCategory(final String auditCategory) {
        this.auditCategory = auditCategory;
    }
}
