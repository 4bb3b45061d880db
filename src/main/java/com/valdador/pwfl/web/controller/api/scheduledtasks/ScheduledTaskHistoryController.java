/*
 * Serves one scheduled task's execution history as JSON, a page at a time. Full administration
 * rights are checked first. Then, inside one Hibernate transaction, it loads the requested page of
 * history entries, attaches each entry's result files, and reads the task's total history count.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFile;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskHistoryDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("scheduledtasks/history")
public class ScheduledTaskHistoryController {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskHistoryController.class);

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private ScheduledTaskResultFileHelper scheduledTaskResultFileHelper;

    @ResponseBody
    @RequestMapping(value = "by/task", method = RequestMethod.GET)
    public CountedResult<ScheduledTaskHistoryDto> getHistoryByTaskId(@RequestParam Long taskId,
                                                                     @RequestParam(required = false) Integer start,
                                                                     @RequestParam(required = false) Integer limit) {
        // Rights are checked before any database access; the callback passed to the check does
        // nothing.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });

        return TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
            // A missing start or limit is passed to the DAO as 0.
            List<ScheduledTaskHistory> historyEntries = ScheduledTaskHistoryDAO.getByTaskId(taskId, start == null ? 0 : start, limit == null ? 0 : limit);
            List<ScheduledTaskHistoryDto> historyDtoList = historyEntries.stream().map(historyEntity -> {
                List<ScheduledTaskResultFile> resultFiles = scheduledTaskResultFileHelper.getResultFiles(historyEntity);
                return new ScheduledTaskHistoryDto(historyEntity, resultFiles);
            }).collect(Collectors.toList());

            // The count covers all of the task's history entries, not just this page, so clients
            // can work out how many pages exist.
            Long count = ScheduledTaskHistoryDAO.getByTaskIdCount(taskId);

            return new CountedResult<>(count, historyDtoList);
        });
    }
}
