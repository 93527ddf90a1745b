/*
 * After the intercepted method returns, resolves "${" placeholders in the task descriptions found
 * in its result. The result is checked directly, or element by element when it is a Collection.
 * For each TaskInstance, every translation whose description contains "${" gets resolved text.
 * That text is built by VariablesHelper from a map filled from the task instance and from the
 * process instance's context instance. The same result object is then returned.
 */
package com.solsarel.interception;

import com.solsarel.i18n.entities.Translation;
import com.solsarel.util.VariablesHelper;

import java.util.Collection;
import java.util.Map;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class VariablesInDescriptionInterceptor {
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    public VariablesInDescriptionInterceptor() {
        super();
    }

    @AroundInvoke
    public Object intercept(InvocationContext context) throws Exception {

        // The target runs first, so only its return value is processed, never its arguments.
        Object obj = context.proceed();

        // Only one level of Collection is unwrapped; results that are not TaskInstance objects,
        // including null, pass through untouched.
        if (obj instanceof Collection) {
            for (Object one : (Collection) obj) {
                processSingleObject(one);
            }
        } else {
            processSingleObject(obj);
        }

        return obj;
    }

    private void processSingleObject(Object obj) {
        if (obj instanceof TaskInstance) {
            for (Translation one : ((TaskInstance) obj).getTask().getTranslations()) {
                // The "${" test skips building the variables map for descriptions without
                // placeholders; for matching translations the map is rebuilt each time.
                if (one != null && one.getDescription() != null && one.getDescription().contains("${")) {

                    Map<String, String> map = VariablesHelper.fillVariablesMap((TaskInstance) obj);
                    ContextInstance contextInstance = ((TaskInstance) obj).getProcessInstance().getContextInstance();
                    String desc = VariablesHelper.replaceVariablesFromProperties(one.getDescription(), contextInstance,
                            map);
                    // The resolved text is set on the translation object itself, so callers see it
                    // on the very objects returned.
                    one.setDescriptionWithVariables(desc);
                }
            }
        }
    }

}
