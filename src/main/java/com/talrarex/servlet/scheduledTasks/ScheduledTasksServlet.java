/*
 * Serves scheduled tasks as JSON over HTTP. GET lists either every task or those of one category,
 * adding live progress, parameter annotations and, for component tasks, a plugin id. POST runs one
 * named action on a task id through the executor shared via ScheduledTasksManager. The update
 * action goes through updateTask, which changes one property inside a Hibernate transaction and,
 * only after commit, adds the task to or removes it from the scheduler. Audit data is left in
 * request attributes, and failures become 400 or 500 responses.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.PeriodicTaskResolver;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskComponentService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ScheduledTasksServlet extends HttpServlet {

  private static Logger log = Logger.getLogger(ScheduledTasksServlet.class);
  private static final long serialVersionUID = -3751829665978223107L;

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    resp.setContentType("application/json");
    String categoryParam = req.getParameter("category");
    Gson gson = GsonFactory.getGson();

    try {
      Long categoryId = null;
      // categoryId stays null when the parameter is missing, empty or "all". Any other non-numeric
      // value ends the request with 400 and an empty body.
      if ((categoryParam != null) && (!categoryParam.isEmpty()) && (!("all".equalsIgnoreCase(categoryParam)))) {
        try {
          categoryId = Long.valueOf(categoryParam);
        } catch (NumberFormatException e) {
          log.info("Niepoprawne parametry!", e);
          resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
      }
      log.debug("Pobieranie wszystkich zadań z kategorii id: " + categoryId);

      List<ScheduledTasksTable> tasks = null;
      // Only "all" reads every task. A missing or empty category passes a null categoryId to the
      // category lookup.
      if ("all".equalsIgnoreCase(categoryParam)) {
        tasks = ScheduledTasksTableDAO.getWithParameters();
      } else {
        tasks = ScheduledTaskCategoryDAO.getTasksWithParameters(categoryId);
      }

      List<ScheduledTaskDTO> result = new ArrayList<>();

      for (ScheduledTasksTable task : tasks) {
        ScheduledTaskDTO dto = ScheduledTaskDTO.valueOf(task);
        // The executor is asked for progress only for tasks whose DTO says they are processing.
        // Other tasks keep the DTO's own progress value.
        if (dto.getProcessing()) {
          dto.setProgress(ScheduledTasksManager.getInstance().getExecutor()
              .getTaskProgress(task.getId()));
        }
        ScheduledTasksUtils.fillTaskAnnotations(dto, task.getScheduled_tasks_parameters());
        // The plugin id is set only for component tasks that have a matching component entity.
        // Otherwise it stays unset.
        if (ScheduledTasksUtils.isComponent(task)) {
          ScheduledTaskComponentEntity componentTask =
              getComponentService().findByScheduledTaskId(task.getId());
          if (componentTask != null) {
            String pluginId = componentTask.getPluginId();
            dto.setPluginId(pluginId);
          }
        }

        result.add(dto);
      }

      // The body has the shape {"tasks":[...],"total":n}, where total is the number of DTOs built,
      // for example 2 for two tasks.
      Map<String, Object> resultMap = new HashMap<>();
      resultMap.put("tasks", result);
      resultMap.put("total", result.size());

      log.debug("Znalezionych zadań: " + result.size());
      resp.getWriter().write(gson.toJson(resultMap));
    } catch (Exception e) {
      log.error(e.getLocalizedMessage(), e);
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
  }

  /**
   * Looks the bean up in the Spring context on every call instead of holding it in a field.
   */
  private ScheduledTaskComponentService getComponentService() {
    return SpringContext.getBean(ScheduledTaskComponentService.class);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    resp.setContentType("application/json");
    Long taskId = null;
    final String action = req.getParameter("action");
    Gson gson = GsonFactory.getGson();

    try {
      // Long.valueOf throws NumberFormatException for both a missing and a non-numeric id. Either
      // way taskId stays null and the request ends with 400 below.
      taskId = Long.valueOf(req.getParameter("id"));     
    } catch (NumberFormatException e){
      //taskId zostaje null
    }
    if((action != null) && (taskId != null)) {
      Long id = taskId.longValue();
      
      final Map<String, Object> result = new HashMap<String, Object>();
      try {
        // Action names are matched case-sensitively, so "Cancel" falls through to the
        // unknown-action branch.
        if(action.equals("cancel")) {
          boolean success = ScheduledTasksManager.getInstance().getExecutor()
              .cancelTask(id);
          result.put("success", success);
          // auditSuccess is set even when cancelTask returns false.
          req.setAttribute("auditSuccess", true);
        } else if(action.equals("execute")) {
          boolean success = ScheduledTasksManager.getInstance().getExecutor()
              .executeTask(id, 5, TimeUnit.SECONDS);
          if(success) {
            Double progress = ScheduledTasksManager.getInstance().getExecutor()
                .getTaskProgress(id);
            result.put("progress", progress);
          }
          result.put("success", success);
          req.setAttribute("auditSuccess", true);
        } else if(action.equals("remove")) {
          // Removal is refused while the task runs. Then success is false and no audit attribute
          // is set.
          if(!ScheduledTasksManager.getInstance().getExecutor().isTaskRunning(id)) {
            ScheduledTaskService.deleteScheduledTask(id);
            result.put("success", true);
            req.setAttribute("auditSuccess", true);
          } else {
            result.put("success", false);
          }
        } else if(action.equals("update")) {
          // Audit params collect id, property and componentParameterId, and updateTask adds
          // "value" as "old > new". buildSuccess is recorded even when the update returns false.
          AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_SCHEDULED_TASK);
          Map<String, Object> params = new LinkedHashMap<String, Object>();
          String property = req.getParameter("property");
          params.put("id", id);
          params.put("property", property);
          
          String value = req.getParameter("value");
          String componentParamId = req.getParameter("componentParameterId");
          params.put("componentParameterId", componentParamId);
          boolean success = updateTask(id, property, value, componentParamId, params);
          builder.params(params);
          result.put("success", success);
          req.setAttribute("audit", builder.buildSuccess());
        } else if(action.equals("awaitcompletion")) {
          // Blocks the request thread for up to 28 seconds. No audit attribute is set for this
          // action.
          boolean success = ScheduledTasksManager.getInstance().getExecutor().awaitCompletion(id, 28, TimeUnit.SECONDS);
          result.put("success", success);
        } else {
          log.warn("Nieznana akcja: " + action);
          // An unknown action gets 400 through sendError, so no JSON is written.
          resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        
        resp.getWriter().write(gson.toJson(result));
      } catch(TaskNotExecutingException e) {
        log.debug("Zadanie nie jest aktualnie wykonywane.");
        result.put("success", false);
        resp.getWriter().write(GsonFactory.getGson().toJson(result));
      } catch (Exception e) {
        log.error(e.getLocalizedMessage(), e);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }            
    } else {
      log.warn("Brak wymaganych parametrów!");
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    } 
  }
  
  /**
   * Returns false after a rollback if anything throws, or when parameter validation fails. An
   * unrecognised property name changes nothing, commits, and returns true.
   */
  private boolean updateTask(final Long id, final String propertyName,
      String value, final String componentParamId, Map<String, Object> params) {
    Transaction transaction = null;
    ScheduledTasksTable task = null;
    boolean success = true;
    try {
      Session session = HibernateUtil.getSession();
      transaction = session.beginTransaction();
      task = ScheduledTasksTableDAO.get(session, id);
      // These names match case-insensitively, but the "param" prefix below is case-sensitive.
      if(propertyName.equalsIgnoreCase("name")) {
        params.put("value", task.getName() + " > " + value);
        task.setName(value);
      } else if(propertyName.equalsIgnoreCase("desc")) {
        params.put("value", task.getDescription() + " > " + value);
        task.setDescription(value);
      } else if(propertyName.equalsIgnoreCase("nextRun")) {
        // Expects local date-time text with no zone, parsed in the server's default zone. Text
        // that doesn't parse throws, so the change is rolled back and the method returns false.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        params.put("value", task.getNext_run() + " > " + value);
        task.setNext_run(sdf.parse(value));
      } else if(propertyName.equalsIgnoreCase("active")) {
        // Boolean.valueOf turns any text other than a case-insensitive "true" into false. No audit
        // value is recorded for this property or for saveHistory.
        task.setIs_active(Boolean.valueOf(value));
      } else if(propertyName.equalsIgnoreCase("saveHistory")) {
        task.setSaveHistory(Boolean.valueOf(value));
      } else if(propertyName.equalsIgnoreCase("period")) {
        // A non-numeric period throws, so the change is rolled back and the method returns false.
        Long period = Long.valueOf(value);
        params.put("value", task.getPeriod_miliseconds() + "ms > " + value + "ms ");
        task.setPeriod_miliseconds(period);
      }else if(propertyName.startsWith("param")) {
        // The position is the text after "param": "param3" gives 3 and matches the parameter whose
        // parameter_position equals 3. If no parameter matches, param stays null and the access
        // below throws into the catch, which returns false.
        Integer position = new Integer(propertyName.substring(5));
        ScheduledTasksParametersTable param = null;
        for (ScheduledTasksParametersTable par : task.getScheduled_tasks_parameters()) {
          if(par.getParameter_position().equals(position)){
            param = par;
            break;
          }
        }
        
        String oldValue = param.getParameter_value();
        // Component task parameters are stored as JSON, so the audit shows only their "value"
        // field, not the raw JSON.
        if (ScheduledTasksUtils.isComponent(task)) {
          oldValue = ScheduledTasksUtils.getSingleJsonValue("value", param.getParameter_value());
        }
        params.put("value", oldValue + " > " + value);
        // On failed validation the stored value is untouched and success becomes false, yet the
        // transaction below still commits.
        if(ScheduledTasksUtils.validateParam(param, value)) {
          if (ScheduledTasksUtils.isComponent(task)) {
            // For components the new value is wrapped back into JSON keyed by componentParameterId
            // before storing.
            value = ScheduledTasksUtils.createSingleJsonValue(componentParamId, value);
          }
          param.setParameter_value(value);
        } else {
          success = false;
        }
      } 
      transaction.commit();
    } catch (Exception e) {
      try {
        transaction.rollback();
      } catch (HibernateException he1) {
        log.error(he1.getMessage(),he1);
      }
      log.error(e.getLocalizedMessage(), e);
      return false;
    } 
    // The scheduler is synced only after a successful commit and only for active or nextRun
    // changes. An active task is rescheduled as a freshly resolved periodic task, and an inactive
    // one is removed by id, even after a nextRun edit.
    if(task != null && (propertyName.equalsIgnoreCase("active") || propertyName.equalsIgnoreCase("nextRun"))) {
      if(task.getIs_active()) {
        AbstractPeriodicTask<? extends AbstractTask> periodicTask = PeriodicTaskResolver.getInstance(task);
        ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
      } else {
        ScheduledTasksManager.getInstance().getScheduler().delete(task.getId());  
      }
    }
    return success;
  }
}
