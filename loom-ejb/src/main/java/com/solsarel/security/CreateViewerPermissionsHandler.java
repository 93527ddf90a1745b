/*
 * A jBPM action that grants the viewer context role on the running process instance to each user
 * and group named by an identity expression. The parameters text is first expanded with process
 * variables, then resolved into identities. For each identity an existing viewer permission is
 * looked up through PermissionHelper, and a new ContextRolePermission is persisted only when none
 * exists. Managers are fetched on each execution from JNDI and the current session bean, and
 * counts of created and skipped identities are logged at the end.
 */
package com.solsarel.security;

import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Creates the Viewer context permissions on the current Process Instance
 *
 */
public class CreateViewerPermissionsHandler implements ActionHandler {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Identity expression that may hold variable placeholders; when it is null or empty, execute
     * only logs and returns.
     */
    private String parameters;

    /**
     * Assigned at the start of each non-empty execution and reused for every identity in the loop.
     */
    private IdentityManager identityManager;
    private EntityManager entityManager;

    @Override
    public void execute(ExecutionContext executionContext) throws Exception {
        int cntCreated = 0;
        int cntSkipped = 0;

        if (StringUtils.isNotEmpty(parameters)) {
            String str = "";

            // A failure while replacing variables is swallowed and leaves str empty, which the
            // empty-string branch below reports.
            try {
                // We try to convert parameters at execution time
                str = VariablesHelper.replaceVariablesFromProperties(parameters, executionContext);
            } catch (Exception e) {
            }

            if (StringUtils.isNotEmpty(str)) {
                identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(executionContext));
                entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(), EntityManager.class);

                // We retrieve identity list
                for (Identity identity : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(str, executionContext.getJbpmContext()
                        .getCurrentSessionBean())) {
                    // We ignore Organization level for now
                    if (identity instanceof User || identity instanceof Group) {
                        // Insert access permission
                        ContextRolePermission crp = PermissionHelper.findLatestCRP(identityManager.getCurrentClient().getId(), ProcessInstance.class.getSimpleName(), executionContext
                                .getProcessInstance().getId(), "viewer", identity.getId(), false, entityManager);

                        // The lookup is keyed on the current client and process instance id, so
                        // running the action twice on one instance skips identities already
                        // granted instead of adding duplicate rows.
                        if (crp == null) {
                            ContextRolePermission viewerCrp = PermissionHelper.createContextRolePermission("viewer", ProcessInstance.class.getSimpleName(), executionContext
                                    .getProcessInstance().getId(), identity, identityManager.getCurrentUser(), identityManager.getCurrentClient(), logger);

                            entityManager.persist(viewerCrp);

                            cntCreated++;
                        } else {
                            logger.info(String.format("Identity(%s) already has a Viewer permission on ProcessInstance(%s)", identity.getId(), executionContext.getProcessInstance()
                                    .getId()));

                            cntSkipped++;
                        }
                    }
                }
            } else {
                logger.info("Empty string after variables replacement in CreateViewerPermissionsHandler");
            }
        } else {
            logger.info("Empty parameters were passed to CreateViewerPermissionsHandler");
        }

        // Identities that are neither users nor groups are not counted, so created plus skipped
        // can be lower than the number of resolved identities.
        logger.info(String.format("CreateViewerPermissionsHandler finished, created %s Viewer permissions, skipped %s identities", cntCreated, cntSkipped));
    }

}
