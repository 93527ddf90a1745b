package com.solsarel.base.beans;

import com.solsarel.base.LoomException;
import com.solsarel.base.entities.LabelProperty;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.SystemConfigurationProperty;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.tree.TreeNode;
import com.solsarel.util.webservice.WSEntity;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB view for system administration: trees, clients, labels, permissions, GUI settings and
 * checks.
 */
@Local
public interface SystemManager {

    /**
     * Finds the TreeNode for the System Administration page.
     *
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract TreeNode getSystemAdministrationTree(String className,
        Long id);

    /**
     * Finds the TreeNode for the respective entities in order to get them by
     * click.
     *
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract TreeNode getManagedEntityTree(String className, Long id);

    /**
     * Finds the TreeNode for the respective entities in order to get them by
     * click.
     *
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract TreeNode getPropertyTree(String className, Long id);

    /**
     * Returns the System entities that can be selected in the search.
     *
     * @return List<WSEntity>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<WSEntity> getSystemEntities();

    /**
     * Gets the properties for an Entity which can have Lookups.
     *
     * @return List<WSEntity>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<WSEntity> getLookupPropertiesForEntity(
        String entityName);

    /**
     * Creates the client that corresponds to a specific DNS string.
     *
     * @param clientName
     *            Parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Client createClient(String clientName);

    /**
     * Creates the my:loom client.
     *
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Client createSuperClient();

    /**
     * Tries to reinitialize my:LOOM labels. Does never fail.
     *
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void reinitSuperLabels();

    /**
     * Returns the clients that are stored in the database.
     *
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<Client> getAllClients();

    /**
     * @param identityId
     * @return WSEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract WSEntity getRealSystemConfigurationByIdentity(
        Long identityId);

    /**
     * @param id
     * @return WSEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract WSEntity getClientProfileById(Long id);

    /**
     * @param entityClassName
     * @return List<LabelProperty>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<LabelProperty> getLabelPropertiesForEntity(
        String entityClassName);

    /**
     * @return List<LabelProperty>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<LabelProperty> getLables();

    /**
     * @return List<LabelProperty>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<LabelProperty> getMyLabelProperties();

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract LabelProperty createLabelProperty();

    /**
     * @param entityClassName
     * @return LabelProperty
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract LabelProperty createLabelPropertyWithEntity(
        String entityClassName);

    /**
     * Exports given locale of the label properties. Has to be finished properly
     * by {@link SystemManager#importMyLabelProperties}.<br>
     *
     * @param locale
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Map<String, String> exportMyLabelProperties(Locale locale);

    /**
     * Finishes the export of label properties.<br>
     *
     * @param labelProperties
     * @param locale
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void importMyLabelProperties(
        Map<String, String> labelProperties, Locale locale);

    /**
     * @param identityId
     * @param oldPw
     * @param newPw
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void changePassword(Long identityId, String oldPw,
        String newPw) throws LoomException;

    /**
     * @param language
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void createLabelFile(String language);

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract WSEntity getDefaultConfiguration();

    /**
     * Creates a new ContextRolePermission mapping.
     *
     * @param identityId
     *            Parameter
     * @return Result
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract ContextRolePermission createContextRolePermission(
        Long identityId);

    /**
     * Returns all mappings of a client, which can be configured by the user.
     * Returns all non-admin permissions of the client that can be added by the
     * user.
     *
     * @param selectedIdentityId
     *            Parameter
     * @return Result
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<ContextRolePermission> getContextRolePermissionsByUser(
        Long selectedIdentityId);

    /**
     * Returns all contextRolePermissions.
     *
     * @return List<ContextRolePermission>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<ContextRolePermission> getContextRolePermissions();

    /**
     * @param guiName
     *            Parameter
     * @param guiValue
     *            Parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract SystemConfigurationProperty saveGui(String guiName,
        String guiValue);

    /**
     * @param key
     *            Parameter
     * @return Result
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract SystemConfigurationProperty findGui(String key);

    /**
     * @return Result
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Set<SystemConfigurationProperty> findMyGuis();

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract WSEntity performeGarbageCollection();

    /**
     * Performes a testmail via basicMail.<br>
     * Tries to get mailProperties from the context.
     *
     * @throws LoomException
     *             Parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void sendTestEmail() throws LoomException;

    /**
     * @param loginCredentials
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract String testLDAPConnection(String loginCredentials);

    /**
     * @param userId
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void setUserConfigurationAsStandard(Long userId);

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void doAliveCheck();

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    void setEnvironment(String environment);

    /**
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void createSystemUsers();

    /**
     * @param roleName
     * @param client
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract Role getRole(String roleName, Client client);

}
