/*
 * Serves scheduled-task categories over HTTP: GET returns every category the DAO query yields as
 * JSON, with each name replaced by its translation. POST moves one task into an existing or newly
 * created category, or out of any category. The POST work runs in one Hibernate transaction, so
 * creating a category, reassigning the task and removing the old category once it holds no tasks
 * all commit or all roll back together.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ScheduledTasksCategoryServlet extends HttpServlet {
    
    private static Logger log = Logger.getLogger(ScheduledTasksCategoryServlet.class);
    
    private static final long serialVersionUID = -8003673466980837513L;

    public void doGet(HttpServletRequest req,
                      HttpServletResponse resp) throws ServletException,IOException {

        resp.setContentType("application/json");
        // The I18N instance is built only for its side effects and is not kept.
        new I18N(req);

        List<ScheduledTaskCategory> categories = ScheduledTaskCategoryDAO.get(new ScheduledTaskCategory(), 0, 0);
        ScheduledTaskService scheduledTaskService = SpringContext.getBean(ScheduledTaskService.class);
        for(ScheduledTaskCategory category : categories){
            // Names are overwritten on the fetched entities just before serialization, so the JSON
            // carries translated names rather than stored ones.
            category.setName(scheduledTaskService.getScheduledTaskCategoryTranslation(category.getId(), TranslatedFieldType.NAME));
        }

        Map<String, Object> result = new HashMap<String, Object>();
		result.put("categories", categories);
		result.put("total", categories.size());
		
        // Only fields marked with Gson's Expose annotation reach the output, e.g.
        // {"categories":[...],"total":3} for three categories.
        Gson gson = GsonFactory.getGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        resp.getWriter().write(gson.toJson(result));
    }

    @Override
    public void doPost(HttpServletRequest req,
                       HttpServletResponse resp) throws ServletException, IOException {

        // A missing or non-numeric task parameter makes Long.valueOf throw inside the try block,
        // which ends in a rollback and status 500.
        String taskId = req.getParameter("task");
        String catId = req.getParameter("categoryId");
        String cat = req.getParameter("category");

        Session session = HibernateUtil.getSession();
        Transaction transaction = null;
        try {

            transaction = session.beginTransaction();
            ScheduledTaskCategory newCategory = null;
            // If neither categoryId nor category is given, newCategory stays null and the task is
            // taken out of its category.
            if(Tools.isNullOrEmpty(catId)){
                if(!Tools.isNullOrEmpty(cat)){
                    // add new category
                    newCategory = new ScheduledTaskCategory(cat);
                    ScheduledTaskCategoryDAO.save(session, newCategory);
                }
            } else {
                // move to selected category
                newCategory = ScheduledTaskCategoryDAO.get(session, Long.valueOf(catId));
            }

            ScheduledTasksTable task = ScheduledTasksTableDAO.get(session, Long.valueOf(taskId));
            // The old id is captured first because after setCategory the task no longer points at
            // the old category.
            Long oldCategoryId = task.getCategory() == null ? null : task.getCategory().getId();
            task.setCategory(newCategory);
            // Flushing writes the reassignment to the database, so deleteIfEmpty no longer counts
            // this task in the old category.
            session.flush();

            if(oldCategoryId != null){
                ScheduledTaskCategoryDAO.deleteIfEmpty(session, oldCategoryId);
            }

            transaction.commit();
        } catch(Exception e){
            try {
                // A rollback failure is logged on its own so it does not hide the original
                // exception, which is logged next.
                transaction.rollback();
            } catch (Exception e1) {
                log.error(e1.getLocalizedMessage(), e1);
            }
            log.error(e.getLocalizedMessage(), e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
