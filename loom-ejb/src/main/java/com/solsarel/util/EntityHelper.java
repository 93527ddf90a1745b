/*
 * Static helpers that create, copy, convert and merge persistence entities and jBPM process
 * variables for a web-service layer. New entities come from createBasicEntity, which fills client,
 * users, timestamps and name and clears the archive and deleted flags through reflection.
 * cloneWithCurrentUser builds on it and copies properties down to a given depth.
 * convertEntityToWSDaoRecursive flattens an entity's bean properties into a WSEntity of strings
 * and nested WSEntity values. mergeEntity and mergeProcessVariable go the other way: they decode
 * URL-encoded name/value pairs and write them onto an entity or into a process context, checking
 * edit rights first and keeping the indexed copy in step through handleProcessVariable.
 */
package com.solsarel.util;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.LoomSerializableImpl;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;
import com.solsarel.security.entities.EditableVariables;
import com.solsarel.util.formating.FormatHelper;
import com.solsarel.util.hibernate.ReflectionHelper;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;
import com.solsarel.util.webservice.WSEntity;

import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.persistence.EntityManager;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.exe.LoggingInstance;
import org.jbpm.logging.log.ProcessLog;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class EntityHelper {
    
    /**
     * Instance logger. Code in a static method can reach it only through a throwaway instance, as
     * hasUniqueNameInMandant does.
     */
    private Log logger = LogFactory.getLog(getClass());
    

    /**
     * Names of the flag setters that are looked up with getDeclaredMethod on BasicEntityImpl. If
     * those setters are renamed, the lookup throws NoSuchMethodException, which the create methods
     * only log, so the flags are left as the constructor set them.
     */
    public static final String strSETTER_METHOD_ARCHIV = "setArchive";
    public static final String strSETTER_METHOD_DELETED = "setDeleted";
    
    /**
     * Output ends in a numeric zone offset such as +0100. Both convertEntityToWSDaoRecursive and
     * the merge methods use this format, so a string written by the conversion can be parsed back
     * by mergeEntity. A string without an offset fails to parse here.
     */
    public static final SimpleDateFormat simpleDateFormat =  new SynchronizedDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * The next formats drop the offset, then the seconds, then the whole time part.
     */
    public static final SimpleDateFormat simpleDateFormatNoTimezone =  new SynchronizedDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat simpleDateFormatNoTimezoneNoSeconds =  new SynchronizedDateFormat("yyyy-MM-dd'T'HH:mm");
    public static final SimpleDateFormat simpleDateFormatDateOnly =  new SynchronizedDateFormat("yyyy-MM-dd");

    // the formats above are shared by concurrent requests, so each formats and parses one call at a time
    private static class SynchronizedDateFormat extends SimpleDateFormat {
        /**
         * Passes the pattern through unchanged; the default locale and time zone of the JVM apply.
         */
        SynchronizedDateFormat(String strPatternGot) {
            super(strPatternGot);
        }

        /**
         * DateFormat.format(Date) funnels into this overload, so locking here also covers the
         * plain format calls used in this class.
         */
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        /**
         * DateFormat.parse(String) funnels into this overload and throws ParseException when
         * nothing could be parsed, so locking here covers those calls too.
         */
        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    }

    /**
     * This creates a entity and sets client, user and so on.
     * The entity is not persisted!!!
     * It uses reflection to call setArchive and setDeleted. So if they change their names this might not work anymore.
     */
    public static <E> E createBasicEntity(Class<E> classGot, String strNameGot, IdentityManager identityManagerGot, Log loggerGot) {

        // With no current user, both user and client are null, and the entity is created without
        // an owner or client.
        User user = identityManagerGot.getCurrentUser();
        Client client = null != user ? user.getClient() : null;    
        
        return createBasicEntity(classGot, strNameGot, client, user , loggerGot);
    }

    
	/**
	 * Instantiates the class through its no-arg constructor. When instantiation fails, the
	 * exception is logged as fatal and null is returned. A class that is not a BasicEntity comes
	 * back as a bare new instance. The flag setters belong to BasicEntityImpl, so an entity that
	 * implements BasicEntity by another route makes invoke throw IllegalArgumentException. That
	 * exception is logged, and the otherwise filled entity is still returned.
	 */
	public static <E> E createBasicEntity(Class<E> classGot, String strNameGot, Client clientGot, User userGot, Log loggerGot) {

		E entity = null;

		try {
			entity = classGot.newInstance();
			// One Calendar object is stored as both the creation and the last-modification
			// timestamp, so the two start out as the same instant and the same instance.
			Calendar calCreationTime = Calendar.getInstance();
			if (BasicEntity.class.isAssignableFrom(classGot)) {
				((BasicEntity) entity).setClient(clientGot);
				((BasicEntity) entity).setCreationTimeStamp(calCreationTime);
				((BasicEntity) entity).setCreationUser(userGot);
				((BasicEntity) entity).setLastModificationTimeStamp(calCreationTime);
				((BasicEntity) entity).setLastModificationUser(userGot);
				((BasicEntity) entity).setName(strNameGot);

				// set archive flag
				Method method_setArchive = BasicEntityImpl.class.getDeclaredMethod(strSETTER_METHOD_ARCHIV, boolean.class);
				// getDeclaredMethod also finds non-public setters, and setAccessible lets invoke
				// call them.
				method_setArchive.setAccessible(true);
				method_setArchive.invoke(entity, false);

				// set deleted flag
				Method method_setDeleted = BasicEntityImpl.class.getDeclaredMethod(strSETTER_METHOD_DELETED, boolean.class);
				method_setDeleted.setAccessible(true);
				method_setDeleted.invoke(entity, false);
			}
		} catch (SecurityException e) {
			loggerGot.fatal(e);
		} catch (IllegalArgumentException e) {
			loggerGot.fatal(e);
		} catch (InstantiationException e) {
			loggerGot.fatal(e);
		} catch (IllegalAccessException e) {
			loggerGot.fatal(e);
		} catch (NoSuchMethodException e) {
			loggerGot.fatal(e);
		} catch (InvocationTargetException e) {
			loggerGot.fatal(e);
		}

		return entity;
	}

    

    /**
     * The folder is named after the entity with "_Folder" appended; an entity named "Offer" gets
     * "Offer_Folder". The folder belongs to the entity's client and creation user, not to the
     * current user. It is persisted before it is linked, so the entity's parent folder points at a
     * managed instance.
     */
    public static Folder createFolderForBasicEntity(BasicEntity entityGot, EntityManager entityManagerGot, Log loggerGot) {
        Folder folder = createBasicEntity(Folder.class, entityGot.getName()+"_Folder", entityGot.getClient(), entityGot.getCreationUser(), loggerGot);
        entityManagerGot.persist(folder);
        entityGot.setParentFolder(folder);
        
        return folder;
    }


    /**
     * Works like createBasicEntity, except that client and name come from the original and both
     * users come from the identity manager. No other property of the original is copied;
     * cloneWithCurrentUser does that.
     */
    public static <E> E createClonedBasicEntity(Class<E> classGot, BasicEntity origEntityGot, IdentityManager identityManagerGot, Log loggerGot) {

        E entity = null;

        try {
            entity = classGot.newInstance();
            
            User user = identityManagerGot.getCurrentUser();
            
            Calendar calCreationTime = Calendar.getInstance();
            // For a class that is not a BasicEntity, the bare instance is returned and the
            // original is not read at all.
            if (BasicEntity.class.isAssignableFrom(classGot)) {
                ((BasicEntity) entity).setClient(origEntityGot.getClient());
                ((BasicEntity) entity).setCreationTimeStamp(calCreationTime);
                ((BasicEntity) entity).setCreationUser(user);
                ((BasicEntity) entity).setLastModificationTimeStamp(calCreationTime);
                ((BasicEntity) entity).setLastModificationUser(user);
                ((BasicEntity) entity).setName(origEntityGot.getName());
            
                // set archive flag
                Method method_setArchive = BasicEntityImpl.class.getDeclaredMethod(strSETTER_METHOD_ARCHIV, boolean.class);
                method_setArchive.setAccessible(true);
                method_setArchive.invoke(entity, false);

                // set deleted flag
                Method method_setDeleted = BasicEntityImpl.class.getDeclaredMethod(strSETTER_METHOD_DELETED, boolean.class);
                method_setDeleted.setAccessible(true);
                method_setDeleted.invoke(entity, false);  
            }

        } catch (SecurityException e) {
            loggerGot.fatal(e);
        } catch (IllegalArgumentException e) {
            loggerGot.fatal(e);
        } catch (InstantiationException e) {
            loggerGot.fatal(e);
        } catch (IllegalAccessException e) {
            loggerGot.fatal(e);
        } catch (NoSuchMethodException e) {
            loggerGot.fatal(e);
        } catch (InvocationTargetException e) {
            loggerGot.fatal(e);
        }
        
        return entity;
    }
    


    /**
     * Depth 0 means referenced entities are rendered as strings, not as nested WSEntity objects.
     */
    public static WSEntity convertEntityToWSDao(Object objectGot, Log loggerGot) {
        return convertEntityToWSDaoRecursive(objectGot, 0, loggerGot, null);
    }

	/**
	 * Each readable bean property becomes one WSEntity property. A depth of n nests entity
	 * references n levels deep; at 0 they become adapter output or "name (id)". The last argument
	 * is the jBPM object whose variables fill template strings. Only the Translation branch passes
	 * one, namely the object that owns the translation.
	 */
	public static WSEntity convertEntityToWSDaoRecursive(Object objectGot, int iRecursionDepthGot, Log loggerGot,
			Object instance) {

		WSEntity wsDao = new WSEntity();
		String strClassName = objectGot.getClass().getSimpleName();

		wsDao.setClassName(strClassName);

		try {
			// A class without a readable "id" property is only logged at debug, and the WSEntity
			// keeps no id.
			Long id = (Long) PropertyUtils.getSimpleProperty(objectGot, "id"); //$NON-NLS-1$
			wsDao.setId(id);
		} catch (IllegalAccessException e1) {
			loggerGot.debug(ExceptionLogHelper.formatException(e1), e1);
		} catch (InvocationTargetException e1) {
			loggerGot.debug(ExceptionLogHelper.formatException(e1), e1);
		} catch (NoSuchMethodException e1) {
			loggerGot.debug(ExceptionLogHelper.formatException(e1), e1);
		}

		for (@SuppressWarnings("rawtypes")
		PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(objectGot)) {
			// The display name defaults to the property name, so the keys match the bean property
			// names that mergeEntity looks up.
			String strName = propertyDescriptor.getDisplayName();
			Method getter = propertyDescriptor.getReadMethod();
			XmlTransient xmlTransient = getter.getAnnotation(XmlTransient.class);
			@SuppressWarnings("unchecked")
			XmlJavaTypeAdapter xmlJavaTypeAdapter = getter.getAnnotation(XmlJavaTypeAdapter.class);

			// Properties whose getter carries @XmlTransient are left out completely, not even sent
			// as null.
			if (xmlTransient == null) {
				try {
					Object value = PropertyUtils.getSimpleProperty(objectGot, strName);
					if (null != value) {
						// The format runs in the JVM default time zone, so the offset in the text
						// is that zone's offset for the instant.
						if (Calendar.class.isAssignableFrom(value.getClass())) {
							value = simpleDateFormat.format(((Calendar)value).getTime());
						} else if (Translation.class.isAssignableFrom(value.getClass())) {
							// The translation always nests at depth 0. The current object is
							// passed along so that "${" templates inside the translation can be
							// filled from that object's process variables.
							value = convertEntityToWSDaoRecursive(value, 0, loggerGot, objectGot);
						} else if (Locale.class.isAssignableFrom(value.getClass())) {
							// Rendered as a language tag such as "de-CH".
							value = ((Locale)value).toLanguageTag();
						} else if (Date.class.equals(value.getClass())) {
							Calendar calTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							calTemp.setTime((Date)value);
							value = simpleDateFormat.format((Date)value);
						} else if(Timestamp.class.equals(value.getClass())) {
							Calendar calTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							calTemp.setTimeInMillis(((Timestamp)value).getTime());
							value = simpleDateFormat.format((Date)value);
						} else if (BasicEntity.class.isAssignableFrom(value.getClass())) {
							// Each nesting level lowers the depth by one. At depth 2, for example,
							// an entity's reference is nested, and that reference's own references
							// are nested once more before they turn into strings.
							if (iRecursionDepthGot > 0) {
								int iNewRecursionDepthGot = iRecursionDepthGot - 1;
								value = convertEntityToWSDaoRecursive(value, iNewRecursionDepthGot, loggerGot, null);
							} else {
								// With the depth used up, a getter annotated with
								// Entity2StringXMLAdapter gets that adapter's marshal output.
								// Otherwise the text is "name (id)", for example "Main (42)". If
								// the adapter throws, the stack trace is printed and the raw
								// entity object stays as the value.
								if (null != xmlJavaTypeAdapter && Entity2StringXMLAdapter.class.equals(xmlJavaTypeAdapter.value())) {
									try {
										value = ((Entity2StringXMLAdapter) xmlJavaTypeAdapter.value().newInstance())
												.marshal((BasicEntity) value);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									value = ((BasicEntity) value).getName() + " (" + ((BasicEntity) value).getId() + ")";
								}
							}
						} else if (Collection.class.isAssignableFrom(value.getClass())) {
							// A non-empty collection becomes a comma-separated string only when
							// its element class resolves to a BasicEntity. Entities A with id 1
							// and B with id 2 give "A(1),B(2)", with no space before the
							// parenthesis, unlike the single-entity form. Any other collection
							// becomes an empty string.
							if (((Collection) value).size() > 0) {
								String strTmpValue = "";
								Class genericClass = ReflectionHelper.getGenericClass((Collection) value);
								if (null != genericClass && BasicEntity.class.isAssignableFrom(genericClass)) {
									for (Object colObjectValue : (Collection) value) {
										Long id = ((BasicEntity) colObjectValue).getId();
										String strEntityName = ((BasicEntity) colObjectValue).getName();
										strTmpValue += strEntityName + "(" + id + "),";
									}
								}
								// strip the trailing comma
								value = strTmpValue.isEmpty() ? "" : strTmpValue.substring(0, strTmpValue.length() - 1);
							} else {
								value = "";
							}
						} else {
							// Values of any other type, such as numbers, booleans and strings, are
							// passed through unchanged after a debug line.
							loggerGot.debug("Property '" + strName + "' cannot be converted : "
									+ value.getClass().getName());
							if (String.class.equals(value.getClass())) {
								if (((String) value).indexOf("${") > -1) {
									// wahrscheinlich ein template string --> ausfüllen
									Map<String, String> map = null;
									ContextInstance contextInstance = null;

									// Exact class comparisons: subclasses of these types fall
									// through, and the string stays unfilled.
									if (null != instance) {
										if (TaskInstance.class.equals(instance.getClass())) {
											map = VariablesHelper.fillVariablesMap((TaskInstance) instance);
											contextInstance = ((TaskInstance) instance).getProcessInstance()
													.getContextInstance();
										} else if (NodeInstance.class.equals(instance.getClass())) {
											map = VariablesHelper.fillVariablesMap((NodeInstance) instance);
											contextInstance = ((NodeInstance) instance).getProcessInstance()
													.getContextInstance();
										} else if (ProcessInstance.class.equals(instance.getClass())) {
											map = VariablesHelper.fillVariablesMap((ProcessInstance) instance);
											contextInstance = ((ProcessInstance) instance).getContextInstance();
										}
									}

									// With no matching instance the map stays null, and the "${"
									// text is sent as it is.
									if (null != map) {
										value = VariablesHelper.replaceVariablesFromProperties((String) value,
												contextInstance, map);
									}
								}
							}
						}
					}
					// Reached for null values too, so every non-transient property appears, with
					// null for unset ones. A property whose read throws is skipped.
					wsDao.addPropertie(strName, value);
				} catch (IllegalAccessException e) {
					loggerGot.debug(e);
				} catch (InvocationTargetException e) {
					loggerGot.debug(e);
				} catch (NoSuchMethodException e) {
					loggerGot.debug(e);
				}
			}
		}

		return wsDao;
	}
    
    public <T extends BasicEntity> T convertWSEntityToEntity(WSEntity wsEntityGot, EntityManager entityManagerGot, Log loggerGot) {
        
        T entity = null;
        
        String strClassName = wsEntityGot.getClassName();
        // The class is resolved by JPA entity name. An unknown name leaves classGot null, and null
        // is returned without any error.
        Class<T> classGot = (Class<T>) getClassForSimpleClassName(strClassName, entityManagerGot);
        Long id = wsEntityGot.getId();
        
        if (null != classGot) {
            try {
                entity = classGot.newInstance();
                
                for(com.solsarel.util.webservice.WSEntityProperty property : wsEntityGot.getProperties()) {
                    
                    // A property name with no matching bean property stops the loop with a
                    // NoSuchMethodException. That exception is logged, and the new, still empty
                    // instance is returned.
                    PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(entity, property.getName());
                    if (null == descriptor) {
                        throw new java.lang.NoSuchMethodException("There is no Method '" + property.getName() + "' on '" + entity.getClass().getName() + "'");
                    }
                    Class<?> propertyType = descriptor.getPropertyType();
                    
                }
                
            } catch (InstantiationException e) {
                loggerGot.error(e);
            } catch (IllegalAccessException e) {
                loggerGot.error(e);
            } catch (InvocationTargetException e) {
                loggerGot.error(e);
            } catch (java.lang.NoSuchMethodException e) {
                loggerGot.error(e);
            }
        }
        
        return entity;
    }

    

    /**
     * One WSEntity per element in iteration order, each converted at depth 0. Elements need not be
     * entities, since conversion works on any bean.
     */
    public static List<WSEntity> convertEntitiesToWSDao(Collection objectsGot, Log loggerGot) {

        List<WSEntity> wsDaos = new ArrayList<>();

        for (Object obj : objectsGot) {
            WSEntity wsDao = convertEntityToWSDao(obj, loggerGot);
            wsDaos.add(wsDao);
        }

        return wsDaos;
    }
    
    public static Class<? extends BasicEntity> getClassForSimpleClassName(String strSimpleClassName, EntityManager entityManager) {
        
        Class classGot = entityManager.getMetamodel().getEntities()
                .stream()
                .filter(one -> one.getName().equals(strSimpleClassName))
                .findFirst()
                .map(one -> one.getJavaType())
                .orElse(null);
        
        return classGot;
    }
    
    /**
     * Collects the Java type of every entity in the JPA metamodel; the HashSet removes duplicates.
     */
    public static Set<Class<?>> getAllManagedEntityClasses(EntityManager entityManager) {
        Set<Class<?>> res = new HashSet<Class<?>>();
        entityManager.getMetamodel().getEntities().stream().forEach(one -> res.add(one.getJavaType()));
        return res;
    }
    
    
    /**
     * The clone is built by createBasicEntity with the current user, so its bookkeeping fields are
     * new. A depth above 0 clones referenced entities with the depth lowered by one; at 0 they are
     * shared. At depth 1, A→B→C gives A'→B'→C, with C itself shared. With persiste set, each
     * clone, nested ones included, is persisted once its properties are filled.
     */
    public final static <T extends BasicEntity> T cloneWithCurrentUser(T objOrigGot, int iRecursionDepthGot, boolean persiste, EntityManager entityManagerGot,
            IdentityManager identityManagerGot, Log loggerGot) {

        // The runtime class is used, so a subclass instance is cloned as that subclass.
        Class<? extends BasicEntity> theClassToClone = (Class<? extends BasicEntity>) objOrigGot.getClass();

        T objCloned = (T) EntityHelper.createBasicEntity(theClassToClone, objOrigGot.getName(), identityManagerGot, loggerGot);
        int newRecursionDepth = iRecursionDepthGot - 1;

        for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(theClassToClone)) {
            try {
                Class thePropertyType = propertyDescriptor.getPropertyType();
                String strPropertyName = propertyDescriptor.getName();
                Object value = null;

                // isAssignableFrom is true for BasicEntityImpl, LoomSerializableImpl and every
                // supertype of them, Object included. Getters declared there are skipped, so the
                // fields just set by createBasicEntity are not overwritten, and the "class"
                // property is skipped as well.
                if (!propertyDescriptor.getReadMethod().getDeclaringClass().isAssignableFrom(BasicEntityImpl.class)
                        && !propertyDescriptor.getReadMethod().getDeclaringClass().isAssignableFrom(LoomSerializableImpl.class)) { // name, id, modification time,

                    // A concrete collection type is instantiated through its no-arg constructor. A
                    // Set interface gets a HashSet, and any other interface gets an ArrayList.
                    if (Collection.class.isAssignableFrom(thePropertyType)) {
                        // a collection declared as an interface (List, Set, ...) gets a list or set of its own
                        Collection valueCloned = thePropertyType.isInterface() ? (Set.class.isAssignableFrom(thePropertyType) ? new HashSet() : new ArrayList())
                                : (Collection) thePropertyType.newInstance();

                        // The element type is read from the getter's generic return type. Only
                        // collections of entities are copied; the others keep whatever the new
                        // instance holds.
                        Class genericClass = ReflectionHelper.getGenericClass(propertyDescriptor.getReadMethod());

                        if (BasicEntity.class.isAssignableFrom(genericClass)) {

                            Collection<BasicEntity> colBasicEntity = (Collection<BasicEntity>) PropertyUtils.getProperty(objOrigGot, strPropertyName);

                            // A null collection on the original is treated as empty, so the clone
                            // gets an empty collection instead of null.
                            for (BasicEntity entityOrig : null != colBasicEntity ? colBasicEntity : Collections.<BasicEntity>emptyList()) {

                                // as for a single entity: cloned while the depth lasts, else the same instance
                                BasicEntity valueBasicEntity = iRecursionDepthGot > 0
                                        ? EntityHelper.cloneWithCurrentUser(entityOrig, newRecursionDepth, persiste, entityManagerGot, identityManagerGot, loggerGot) : entityOrig;
                                valueCloned.add(valueBasicEntity);
                            }

                            PropertyUtils.setProperty(objCloned, strPropertyName, valueCloned);

                        }
                    } else if (Map.class.isAssignableFrom(thePropertyType)) {
                        // maps are not cloned
                    } else {

                        if (BasicEntity.class.isAssignableFrom(thePropertyType)) {

                            // A null reference stays null, whatever the depth.
                            BasicEntity valueBasicEntity = (BasicEntityImpl) PropertyUtils.getProperty(objOrigGot, strPropertyName);

                            if (iRecursionDepthGot > 0 && null != valueBasicEntity) {

                                // clone basic entity (recursively)
                                value = EntityHelper.cloneWithCurrentUser(valueBasicEntity, newRecursionDepth, persiste, entityManagerGot, identityManagerGot, loggerGot);

                            } else {
                                // nochmal die selbe Instanz (kein Clonen)
                                value = valueBasicEntity;
                            }

                            PropertyUtils.setProperty(objCloned, strPropertyName, value);
                        } else if (thePropertyType.isPrimitive() || ClassUtils.wrapperToPrimitive(thePropertyType) != null || String.class.equals(thePropertyType)
                                || thePropertyType.isEnum()) {
                            // primitives and values that cannot change (boxed numbers, strings, enums) are taken over as they are
                            value = PropertyUtils.getProperty(objOrigGot, strPropertyName);
                            PropertyUtils.setProperty(objCloned, strPropertyName, value);
                        } else if (Cloneable.class.isAssignableFrom(thePropertyType)) {

                            value = PropertyUtils.getProperty(objOrigGot, strPropertyName);
                            Method cloneMethod = thePropertyType.getMethod("clone");

                            cloneMethod.setAccessible(true);
                            value = null != value ? cloneMethod.invoke(value) : null;
                            PropertyUtils.setProperty(objCloned, strPropertyName, value);

                        } else {
                            // Any other type is also copied through a public clone() found by
                            // reflection. A type without one makes getMethod throw
                            // NoSuchMethodException, which is logged, and the property stays
                            // unset.
                            value = PropertyUtils.getProperty(objOrigGot, strPropertyName);
                            Method cloneMethod = thePropertyType.getMethod("clone");
                            cloneMethod.setAccessible(true);
                            value = cloneMethod.invoke(value);
                            PropertyUtils.setProperty(objCloned, strPropertyName, value);
                        }
                    }
                }
            } catch (SecurityException e) {
                loggerGot.error(e);
            } catch (IllegalArgumentException e) {
                loggerGot.error(e);
            } catch (InstantiationException e) {
                loggerGot.error(e);
            } catch (IllegalAccessException e) {
                loggerGot.error(e);
            } catch (InvocationTargetException e) {
                loggerGot.error(e);
            } catch (NoSuchMethodException e) {
                loggerGot.error(e);
            }
        }
        
        // Nested clones were already persisted inside their own recursive calls, before this outer
        // object.
        if (persiste) {
            entityManagerGot.persist(objCloned);
        }

        return objCloned;
    }

    
    /**
     * Writes each decoded WSEntity property onto the entity, converted by the setter's type. Names
     * with no bean property are skipped. Number and date parse errors come back as
     * NumberFormatException naming the class and property, for example "... at property
     * 'Offer.amount".
     */
    public final static void mergeEntity(BasicEntity basicEntityGot, WSEntity wsEntityGot) 
            throws NumberFormatException, java.lang.NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        Class entitiesClass = basicEntityGot.getClass();
        
        for(com.solsarel.util.webservice.WSEntityProperty propertie : wsEntityGot.getProperties()) {
            String strPropertyName = null;
            
            try {
                // URL-decoding as UTF-8 turns "+" into a space and decodes %xx sequences. If
                // decoding fails, the raw name is used.
                strPropertyName = URLDecoder.decode(propertie.getName(), "UTF-8");
            } catch (Exception e) {
                strPropertyName = propertie.getName();
            }
            String strvalue = null;
            try {
                // A value that fails decoding or blacklist filtering falls back to the raw,
                // undecoded value. A null value makes decode throw, so null is kept.
                strvalue = URLDecoder.decode(propertie.getValue(), "UTF-8");
                strvalue = FormatHelper.removeBlacklistCharacters(strvalue);
            } catch (Exception e) {
                strvalue = propertie.getValue();
            }
            try {
                PropertyDescriptor propertyDescriptor = PropertyUtils.getPropertyDescriptor(basicEntityGot, strPropertyName);
                if(propertyDescriptor == null) {
                    continue;
                }
                Class<?> propertyType = propertyDescriptor.getPropertyType();
                if(String.class.isAssignableFrom(propertyType)) {
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, strvalue);
                } else if(Long.class.isAssignableFrom(propertyType)) {
                    // An empty string makes new Long throw NumberFormatException, so a numeric
                    // property cannot be cleared with "". The same holds for the Integer, Double
                    // and Float branches.
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Long(strvalue));
                } else if(long.class.isAssignableFrom(propertyType)) {
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Long(strvalue).longValue());
                }else if(Integer.class.isAssignableFrom(propertyType)) {
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Integer(strvalue));
                } else if(int.class.isAssignableFrom(propertyType)) {
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Integer(strvalue).intValue());
                } else if(Double.class.isAssignableFrom(propertyType)) {
                	PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Double(strvalue));
                } else if(double.class.isAssignableFrom(propertyType)) {
                	PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Double(strvalue).doubleValue());
                } else if(Float.class.isAssignableFrom(propertyType)) {
                	PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Float(strvalue));
                } else if(float.class.isAssignableFrom(propertyType)) {
                	PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Float(strvalue).floatValue());
                } else if(Boolean.class.isAssignableFrom(propertyType)) {
                    // new Boolean is true only for "true" in any case; every other text, "1" and
                    // "yes" included, sets false.
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Boolean(strvalue));
                } else if(boolean.class.isAssignableFrom(propertyType)) {
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, new Boolean(strvalue).booleanValue());                    
                } else if (Date.class.isAssignableFrom(propertyType)) {
                    Calendar calTemp = null;
                    if(!"".equalsIgnoreCase(strvalue)){ // set null if value is empty
                        calTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        Date dateValue = simpleDateFormat.parse(strvalue);
                        calTemp.setTime(dateValue);
                    }
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, calTemp != null ? calTemp.getTime() : null);
                } else if (Calendar.class.isAssignableFrom(propertyType)) { // with time
                    Calendar calTemp = null;
                    if(!"".equalsIgnoreCase(strvalue)){ // set null if value is empty
                        calTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        Date dateValue = simpleDateFormat.parse(strvalue);
                        calTemp.setTime(dateValue);
                    }
                    PropertyUtils.setProperty(basicEntityGot, strPropertyName, calTemp);
                }  else if (BasicEntity.class.isAssignableFrom(propertyType) || 
                            Collection.class.isAssignableFrom(propertyType)) {
                    // entity and collection references are not merged
                }
                
            } catch (NumberFormatException e) {
                throw new NumberFormatException(e.getMessage() + " at property '" + entitiesClass.getSimpleName() + "." + strPropertyName );
            } catch (java.text.ParseException e) {
                // ParseException is converted, so callers handle one exception type for every bad
                // value.
                throw new NumberFormatException(e.getMessage() + " at property '" + entitiesClass.getSimpleName() + "." + strPropertyName );
            }
        }

    }
	

    /**
     *  this method use to update the process variable which is send from client  
     * @param mergeBeanGot - properties which need to save as process variable
     * @param sectionNodeMappingManager 
     * @param entityManagerGot 
     * @param user - the user doing the change
     */
	public final static void mergeProcessVariable(WSEntity mergeBeanGot, SectionNodeMappingManager sectionNodeMappingManager, EntityManager entityManagerGot, User user) throws NumberFormatException{  
		// The WSEntity id must be a NodeInstance id. EntityManager.find returns null for an
		// unknown one, and the next line then throws NullPointerException.
		NodeInstance nodeInstance = entityManagerGot.find(NodeInstance.class, mergeBeanGot.getId());
			
		Token token = nodeInstance.getToken();
		ProcessInstance instance = nodeInstance.getProcessInstance();
		
		// Rights are checked only when EditableVariables rows exist for the node or for the
		// swimlanes of its running tasks. With none, anyone may write any variable.
		boolean skipCheck = true; // no editable variables configured -> no check
		List<String> editableVarsList = getEditableVariables(nodeInstance, entityManagerGot);
		if(!editableVarsList.isEmpty()) {
		    skipCheck = false;
		}
				
		if(!skipCheck) { // rights check for normal user
		    String errMsg = "##Not enought rights - you are not allowed to edit several variables## msgInsufficentRights"; 
		    
	        // The user must be among the node's actors. Then every property name must appear in
	        // the union of the semicolon-separated lists. With "amount;comment" and "status", a
	        // request for "amount" and "owner" is refused as a whole before anything is written.
	        // Label entries such as "amount_label" must be listed too.
	        if(!currentUserIsActor(user, nodeInstance, entityManagerGot)) {
	            throw new SecurityException(errMsg);
	        }
		    
		    boolean allVarsAllowed = true;
		    Set<String> edVars = new HashSet<String>();
		    
		    for(String csvVars : editableVarsList) {// fill edit rights - add all allowed
		        String[] split = csvVars.split(";");
		        for (String one : split) {
		            if(StringUtils.isNotBlank(one)) {
		                edVars.add(one);
		            }
                }
		    }
		    
		    for(com.solsarel.util.webservice.WSEntityProperty property : mergeBeanGot.getProperties()) { // check if all vars allowed for writing
		        String strPropertyName = null;
                try {
                    strPropertyName = URLDecoder.decode(property.getName(), "UTF-8");
                } catch (Exception e) {
                    strPropertyName = property.getName();
                }
                
                if(!edVars.contains(strPropertyName)) {
                    allVarsAllowed = false;
                }
		    }
		    
		    if(!allVarsAllowed) {
		        throw new SecurityException(errMsg);
		    }		   
		}    
		
		ContextInstance context = instance.getInstance(ContextInstance.class);
		
		LoggingInstance loggingInstance = instance.getLoggingInstance();
		boolean endBased = false;
		int lastVarIndex = -1;
		// When logging is on, the current log count is stored, so the logs added by each
		// setVariable call can be found and stamped afterwards.
		if(loggingInstance != null) {
			endBased = true;
			lastVarIndex = loggingInstance.getLogs().size(); // store the count of logs before doing any changes
		}
		
		Map<String, String> labelMap = new HashMap<String, String>();

		for(com.solsarel.util.webservice.WSEntityProperty property : mergeBeanGot.getProperties()) {
			String strPropertyName = null;
			
			try {
				strPropertyName = URLDecoder.decode(property.getName(), "UTF-8");
			} catch (Exception e) {
				strPropertyName = property.getName();
			}
			String strValue = null;
			try {
				strValue = URLDecoder.decode(property.getValue(), "UTF-8");
				strValue = FormatHelper.removeBlacklistCharacters(strValue);
			} catch (Exception e) {
				strValue = property.getValue();
			}
										
			// "amount_label" stores a label for "amount". Labels skip type conversion and indexing
			// and are applied only after all values are written. indexOf takes the first "_label",
			// so "a_label_label" labels "a".
			if(strPropertyName.endsWith("_label")) {
				String labelName = strPropertyName.substring(0, strPropertyName.indexOf("_label"));
				labelMap.put(labelName, strValue);
				continue;
			}
							
			Object objValue = null;
			try {
				// The declared type picks the conversion: "date" is parsed with the zone-offset
				// format into a UTC Calendar, "long", "double" and "boolean" are parsed, and
				// anything else stays a string. Boolean.valueOf gives false for every text except
				// "true", and Long.valueOf("") throws, which is reported with the property name.
				if("date".equalsIgnoreCase(property.getType())) {
					 Calendar calTemp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			         Date dateValue = simpleDateFormat.parse(strValue);
			         calTemp.setTime(dateValue);
					 objValue = calTemp;
				} else if("long".equalsIgnoreCase(property.getType())) {
					objValue = Long.valueOf(strValue);
				} else if("double".equalsIgnoreCase(property.getType())) {
				    objValue = Double.valueOf(strValue);
		        } else if("boolean".equalsIgnoreCase(property.getType())) {
                    objValue = Boolean.valueOf(strValue);
				} else {
					objValue = strValue;
				}
				
				// With a token the variable is written in the node's token scope; without one it
				// goes to the process instance's default scope.
				if(token!=null){
					context.setVariable(strPropertyName, objValue, token);
				} 	else {
						context.setVariable(strPropertyName, objValue);
				}
				// The index receives the decoded string, not the converted object.
				handleProcessVariable(strValue, strPropertyName, instance, entityManagerGot);
				
				if(endBased) { // attribute the newly written logs to the user
				    String usr = IdentityHelper.printIdentity(user);
				    
					// The logs from lastVarIndex up to the current size are the ones this
					// setVariable call created. Each gets the user's client and printed identity
					// and is persisted. Moving lastVarIndex forward keeps the next variable from
					// stamping them again.
					for (int i = lastVarIndex; i < loggingInstance.getLogs().size(); i++) {
						ProcessLog log = loggingInstance.getLogs().get(i);
						
	                    log.setClient(user.getClient());
						
						log.setActor(usr);
						entityManagerGot.persist(log);
					}
					lastVarIndex = loggingInstance.getLogs().size();
				}
			} catch (NumberFormatException e) {
				throw new NumberFormatException(e.getMessage() + " at property 'ProcessVariable." + strPropertyName );
			} catch (java.text.ParseException e) {
				throw new NumberFormatException(e.getMessage() + " at property 'ProcessVariable." + strPropertyName );
			}catch (javax.persistence.PersistenceException ex) {
				throw ex;
			}						
		}
		  
		for (String variableName : labelMap.keySet()) {
			// Labels are set on the variable instance found from the root token. A name with no
			// variable found there is ignored.
			VariableInstance variable = context.getVariableInstance(variableName, instance.getRootToken());
			if(variable != null){
				variable.setLabel(labelMap.get(variableName));
			} 
		}

	}
	
	
	   /**
	    * Collects the user ids that may act on the node: direct actors and group members of
	    * running task instances, plus swimlane actors and swimlane group members. The swimlane
	    * checks sit outside the running-task test, so they count for every task instance. The
	    * result is whether the given user's id is in that set.
	    */
	   private static boolean currentUserIsActor(User user, NodeInstance nodeInstance, EntityManager entityManager) {
	        boolean res = false;
	        Set<Long> uids = new HashSet<Long>();
	        for (TaskInstance ti : nodeInstance.getTaskInstances()) {
                if (ti.getStart() != null && ti.getEnd() == null) { // check only running TIs
                    if (ti.getActor() != null) { // if directly assigned add
                        uids.add(ti.getActor().getId());
                    }
                    if (ti.getPooledActor() != null) { // if TI has group assigned
                        // The pooled actor is a group; the query returns the user ids of all
                        // memberships whose parent is that group.
                        String grQuery = "select m.user.id from " + Membership.class.getName() + " m where m.parent.id = :grId";
                        uids.addAll(entityManager.createQuery(grQuery).setParameter("grId", ti.getPooledActor().getId()).getResultList());
                    }
                }
                if(ti.getSwimlaneInstance() != null && ti.getSwimlaneInstance().getActor() != null) {
                    String slActorQuery = "select si.actor.id from " + SwimlaneInstance.class.getName() + " si where si.id = :siId";
                    uids.addAll(entityManager.createQuery(slActorQuery).setParameter("siId", ti.getSwimlaneInstance().getId()).getResultList());
                }
                if(ti.getSwimlaneInstance() != null && ti.getSwimlaneInstance().getPooledActor() != null) {
	                String slPooledActorQuery = "select m.user.id from " + Membership.class.getName() + " m where m.parent.id = :grId";
                    uids.addAll(entityManager.createQuery(slPooledActorQuery).setParameter("grId", ti.getSwimlaneInstance().getPooledActor().getId()).getResultList());
                }
            }
	        res = uids.contains(user.getId());
	        
	        return res;
	    }


    /**
	    * Extracts the ids of an identity list as list
	    * 
	    * @param identityList as List
	    * @return idList as List
	    */
    public static List<Long> extractIdsAsList(List identityList) {

        // Order and duplicates are kept. Every element must be a BasicEntityImpl, or the cast
        // throws ClassCastException.
        List<Long> idList = new ArrayList<Long>();

        for (Object identity : identityList) {
            idList.add(((BasicEntityImpl) identity).getId());
        }

        return idList;
    }


    /**
     * Each result row is one semicolon-separated list of variable names, which the caller splits.
     * Rows come from the node's own context and from the swimlanes of its running task instances
     * that have a swimlane instance. An empty result means no restriction.
     */
    private static List<String> getEditableVariables(NodeInstance nodeInstance, EntityManager entityManagerGot) {
        
        String strQuery = "select ev.variables from " + EditableVariables.class.getName() + " ev where ev.contextName = :ctxName and ev.contextId = :ctxId"; 
        List<String> vars = new ArrayList<String>();
        //fill node context rights - add if any
        vars.addAll(entityManagerGot.createQuery(strQuery)
                .setParameter("ctxName", Node.class.getSimpleName())
                .setParameter("ctxId", nodeInstance.getNode().getId())
                .getResultList() );
        //fill swimlane context rights - add if any
        if(nodeInstance.getTaskInstances() != null) {
            Set<Long> slids = new HashSet<Long>();
            for (TaskInstance ti : nodeInstance.getTaskInstances()) {
                if (ti.getStart() != null && ti.getEnd() == null && ti.getSwimlaneInstance() != null) {
                    // task is running and swimlane instance is assigned -> add corresponding swimlane
                    slids.add(ti.getSwimlaneInstance().getSwimlane().getId());
                }
            }
            // The swimlane query runs only with a non-empty id set, so a node without running
            // swimlane tasks contributes only its node rows.
            if(!slids.isEmpty()) { // if any swimlane expected a context
                strQuery = "select ev.variables from " + EditableVariables.class.getName() + " ev where ev.contextName = :ctxName and ev.contextId in :ctxId";
                vars.addAll(entityManagerGot.createQuery(strQuery)
                        .setParameter("ctxName", Swimlane.class.getSimpleName())
                        .setParameter("ctxId", slids)
                        .getResultList() );
            }            
        }
        // Removes every null row, so the caller can split each entry without a null check.
        vars.removeAll(Collections.singleton(null));
        
        return vars;
    }


    /**
     *  this method use to update the indexed value of a process variable in DB
     * @param strValue - the new value
     * @param strPropertyName - the name of the process variable
     * @param processInstance 
     * @param entityManager 
     */
    public final static void handleProcessVariable(String strValue, String strPropertyName, ProcessInstance processInstance, EntityManager entityManager) {
		
		 
		// Without an index row nothing happens. Otherwise the name is compared, ignoring case,
		// with each of the twenty field slots. Field3 "Amount" and name "amount" set value3, and a
		// name held by two slots updates both.
		if (processInstance.getProcessVariableIndex() != null) {
			// Entry exists in DB so, update the value
			ProcessVariableIndex index = processInstance.getProcessVariableIndex();
			if (index.getField1()!=null && index.getField1().equalsIgnoreCase(strPropertyName)) {
				index.setValue1(strValue);
			}
			if (index.getField2()!=null && index.getField2().equalsIgnoreCase(strPropertyName)) {
				index.setValue2(strValue);
			}
			if (index.getField3()!=null && index.getField3().equalsIgnoreCase(strPropertyName)) {
				index.setValue3(strValue);
			}
			if (index.getField4()!=null && index.getField4().equalsIgnoreCase(strPropertyName)) {
				index.setValue4(strValue);
			}
			if (index.getField5()!=null && index.getField5().equalsIgnoreCase(strPropertyName)) {
				index.setValue5(strValue);
			}
			if (index.getField6()!=null && index.getField6().equalsIgnoreCase(strPropertyName)) {
				index.setValue6(strValue);
			}
			if (index.getField7()!=null && index.getField7().equalsIgnoreCase(strPropertyName)) {
				index.setValue7(strValue);
			}
			if (index.getField8()!=null && index.getField8().equalsIgnoreCase(strPropertyName)) {
				index.setValue8(strValue);
			}
			if (index.getField9()!=null && index.getField9().equalsIgnoreCase(strPropertyName)) {
				index.setValue9(strValue);
			}
			if (index.getField10()!=null && index.getField10().equalsIgnoreCase(strPropertyName)) {
				index.setValue10(strValue);
			}
			
			if (index.getField11()!=null && index.getField11().equalsIgnoreCase(strPropertyName)) {
				index.setValue11(strValue);
			}
			if (index.getField12()!=null && index.getField12().equalsIgnoreCase(strPropertyName)) {
				index.setValue12(strValue);
			}
			if (index.getField13()!=null && index.getField13().equalsIgnoreCase(strPropertyName)) {
				index.setValue13(strValue);
			}
			if (index.getField14()!=null && index.getField14().equalsIgnoreCase(strPropertyName)) {
				index.setValue14(strValue);
			}
			if (index.getField15()!=null && index.getField15().equalsIgnoreCase(strPropertyName)) {
				index.setValue15(strValue);
			}
			if (index.getField16()!=null && index.getField16().equalsIgnoreCase(strPropertyName)) {
				index.setValue16(strValue);
			}
			if (index.getField17()!=null && index.getField17().equalsIgnoreCase(strPropertyName)) {
				index.setValue17(strValue);
			}
			if (index.getField18()!=null && index.getField18().equalsIgnoreCase(strPropertyName)) {
				index.setValue18(strValue);
			}
			if (index.getField19()!=null && index.getField19().equalsIgnoreCase(strPropertyName)) {
				index.setValue19(strValue);
			}
			if (index.getField20()!=null && index.getField20().equalsIgnoreCase(strPropertyName)) {
				index.setValue20(strValue);
			}
			 
			
			
			// The index is merged even when no slot matched.
			entityManager.merge(index);
						
		}
	}

    // tries to determine whether name property is unique within client and returns accordingly
    public static boolean hasUniqueNameInMandant(WSEntity mergeBeanGot, EntityManager entityManager, IdentityManager identityManager) {
        // A null name property would make decode throw. A decoding failure is only logged and
        // leaves uName null, so the blank-name path below is taken.
        String uName = null;
        try {
            uName = URLDecoder.decode(mergeBeanGot.getPropertyStringValue("name"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            new EntityHelper().logger.error(e);
        }
        if(StringUtils.isBlank(uName)) { //not name update request-> name not changed 
            // A blank name in a request that holds only the name passes only when the User with
            // the WSEntity id exists and has a blank stored name. A blank name alongside other
            // properties passes.
            if(mergeBeanGot.getProperties().size() == 1 && mergeBeanGot.getProperties().iterator().next().getName().equals("name")
                    ) {// unique name check fails for user -> if name blank in DB : pass
                User usr = entityManager.find(User.class, mergeBeanGot.getId());
                if(usr!=null && StringUtils.isBlank(usr.getName())) {
                    return true;
                }
                return false;
            }
            return true; // check passed -> unique
        }
        // name will change check
        if(identityManager.getUserByName(uName) != null) {
            return false; // name exists -> no unique
        }
        return true; // name change req but no equal names -> unique            
    }
}
