/*
 * Wraps one bean property of a class and resolves it by reflection; it is built from a class and
 * name, a getter or setter method, or a string of the form "ClassName[id]propertyName". The getter
 * and setter are looked up lazily and cached, and the getter's annotations drive everything else:
 * relationship queries (target entity, mappedBy, owning side, join) and the lazily read GUI,
 * Lable, Length, LookupType and Transient metadata. Display labels come from the session first,
 * then the Lable annotation for the locale, then the plain property name. Values are read and
 * written through invokeGetter and invokeSetter, so annotations only count when placed on the
 * getter.
 */
package com.solsarel.util.hibernate;

import com.solsarel.beans.BasicBean;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.portal.GUI;
import com.solsarel.util.portal.Lable;
import com.solsarel.util.portal.PortalSession;
import com.solsarel.util.xml.XmlTree;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.validator.constraints.Length;

public class BeanPropertie {

	private static Log logger = LogFactory.getLog(BeanPropertie.class);

	/**
	 * Group 2 is the class name before the brackets, group 3 the digits inside them and group 4
	 * the trailing property name; e.g. "com.x.Person[12]firstName" gives class com.x.Person, id 12
	 * and property firstName.
	 */
	public static final String strREGEXP_PROPERTIE = "((.*)\\[([0-9]*)\\])*(.*)";

	private GUI gui = null;
	private Lable lable = null;
	private Length length = null;
	private LookupType lookupType = null;
	/**
	 * Stays null until initAnnotations runs, which sets it to false and then to true only when the
	 * getter carries Transient.
	 */
	private Boolean bTransient = null;
	/**
	 * Guards the one-time annotation scan used by isTransient, getLength, getGUI and getLable.
	 */
	private Boolean bAreAnnotationsInited = false;

	private Class classPropertie;
	private String strPropertie;
	private String strLable;
	/**
	 * Set only by the string constructor from the bracketed number; the other constructors leave
	 * it null.
	 */
	private Long id = null;

	/**
	 * Cached by getGetter and getSeter; a failed lookup stays null and is retried on the next
	 * call.
	 */
	private Method getter;

	private Method setter;

	/**
	 * The name is normalized, so "getFirstName" and "firstName" both give the property
	 * "firstName".
	 */
	public BeanPropertie(Class classGot, String strPropertieName) {
		classPropertie = classGot;
		strPropertie = validatePropertieName(strPropertieName);
	}

	public BeanPropertie(String strClassGot, String strPropertieName) throws ClassNotFoundException {
		this(Class.forName(strClassGot), strPropertieName);
	}

	public BeanPropertie(Method methodGot) {
		this(methodGot.getDeclaringClass(), methodGot);
	}

	/**
	 * Only the method's name is used, so a getter, setter or "is" method all map to the same
	 * property; non-accessor names such as "toString" are kept as they are.
	 */
	public BeanPropertie(Class classGot, Method methodGot) {
		String strName = methodGot.getName();
		classPropertie = classGot;
		strPropertie = validatePropertieName(strName);
	}

	/**
	 * Class.forName failures propagate, while a RESyntaxException is only logged, which leaves all
	 * fields unset.
	 */
	public BeanPropertie(final String strObjectAndMethod) throws ClassNotFoundException {
		try {
			RE r = new RE(strREGEXP_PROPERTIE);
			if (r.match(strObjectAndMethod)) {
				String strClassName = r.getParen(2);
				String strID = r.getParen(3);
				String strPropertieName = r.getParen(4);
				id = Formater.getInstance().getLongValue(strID);
				classPropertie = Class.forName(strClassName);
				strPropertie = validatePropertieName(strPropertieName);
			} else {
				throw new ClassNotFoundException();
			}
		} catch (RESyntaxException e) {
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
	}

	/**
	 * Strips one leading "get", "set" or "is" that is followed by an uppercase char and
	 * lowercases the first remaining char, so
	 * "getFirstName" gives "firstName" and "isActive" gives "active". An empty input is returned
	 * unchanged; a null input throws NullPointerException.
	 */
	private final String validatePropertieName(final String strPropertieName) {
		String strName = strPropertieName;
		if (!strPropertieName.equalsIgnoreCase("")) {
			if ((strPropertieName.startsWith("get") || strPropertieName.startsWith("set"))
					&& strPropertieName.length() > 3 && Character.isUpperCase(strPropertieName.charAt(3))) {
				strName = strPropertieName.substring(3);
			} else if (strPropertieName.startsWith("is") && strPropertieName.length() > 2
					&& Character.isUpperCase(strPropertieName.charAt(2))) {
				strName = strPropertieName.substring(2);
			}
			if (strName.length() > 0) {
				// A name that starts with an acronym is lowercased only at its first char, e.g.
				// "getURL" gives "uRL", so getGetter later rebuilds "getURL".
				strName = strName.substring(0, 1).toLowerCase() + strName.substring(1);
			}
		}
		return strName;
	}

	public final Long getID() {
		return id;
	}

	/**
	 * Each public method, inherited ones included, whose name starts with "get" or "is" yields one
	 * element, so "getClass" yields the property "class". Because equals is not overridden, the
	 * set compares by identity and never merges two entries.
	 */
	public static final Set<BeanPropertie> findAllBeanProperties(Class classGot) {
		Set<BeanPropertie> setPropertie = new HashSet<BeanPropertie>();
		if (classGot != null) {
			for (Method method : classGot.getMethods()) {
				String strMethodName = method.getName();
				if (strMethodName.startsWith("get") || strMethodName.startsWith("is")) {
					BeanPropertie propertie = new BeanPropertie(classGot, method);
					setPropertie.add(propertie);
				}
			}
		}
		return setPropertie;
	}

	public final Class getClassPropertie() {
		return classPropertie;
	}

	public final Class getDeclaringClassPropertie() {
		// Needs a resolvable getter, because getGetter returns null otherwise and this call then
		// throws.
		return this.getGetter().getDeclaringClass();
	}

	public final String getPropertieName() {
		return strPropertie;
	}

	public final Method getGetter() {
		if (getter == null && !getPropertieName().equalsIgnoreCase("")) {
			// Rebuilds the accessor name from the property, e.g. "firstName" gives "getFirstName";
			// if that is missing, "isFirstName" is tried next.
			String strMethodName = "get" + getPropertieName().substring(0, 1).toUpperCase() + getPropertieName().substring(1);
			getter = ReflectionHelper.getInstance().getMethodByName(getClassPropertie(), strMethodName);
			// Wenn keine Getter methode da ist dann mal "is" probieren.
			if (getter == null) {
				strMethodName = "is" + strMethodName.substring(3);
				getter = ReflectionHelper.getInstance().getMethodByName(getClassPropertie(), strMethodName);
			}
		}
		return getter;
	}

	public final Method getSeter() {
		if (setter == null && !getPropertieName().equalsIgnoreCase("")) {
			// For collection properties without a setter, "add" plus the same suffix is tried,
			// e.g. "items" gives "setItems" and then "addItems"; the suffix is not singularized.
			String strMethodName = "set" + getPropertieName().substring(0, 1).toUpperCase() + getPropertieName().substring(1);
			setter = ReflectionHelper.getInstance().getMethodByName(getClassPropertie(), strMethodName);
			// Wenn keine Setter methode da ist dann mal "add" probieren.
			if (setter == null) {
				strMethodName = "add" + strMethodName.substring(3);
				setter = ReflectionHelper.getInstance().getMethodByName(getClassPropertie(), strMethodName);
			}
		}
		return setter;
	}

	public final Annotation[] getAnnotations() {
		// Stays null when there is no getter, and getTargetEntity and initAnnotations iterate this
		// result directly, so those need a getter.
		Annotation[] annotations = null;
		Method m = this.getGetter();
		if (m != null) {
			annotations = m.getAnnotations();
		}
		return annotations;
	}

	public final Class getTargetEntity() {
		Class classDataType = null;

		// If several relation annotations are present, the last one checked in this loop wins.
		for (Annotation annotation : getAnnotations()) {
			if (OneToMany.class.isAssignableFrom(annotation.getClass())) {
				classDataType = ((OneToMany) annotation).targetEntity();
			}
			if (OneToOne.class.isAssignableFrom(annotation.getClass())) {
				classDataType = ((OneToOne) annotation).targetEntity();
			}
			if (ManyToOne.class.isAssignableFrom(annotation.getClass())) {
				classDataType = ((ManyToOne) annotation).targetEntity();
			}
			if (ManyToMany.class.isAssignableFrom(annotation.getClass())) {
				classDataType = ((ManyToMany) annotation).targetEntity();
			}
		}
		// Wenn keine Annotaion gefunden wurde dann nach Generics suchen usw.
		if (classDataType == null || void.class.isAssignableFrom(classDataType)) {
			Method m = this.getGetter();
			if (m != null) {
				if (Collection.class.isAssignableFrom(m.getReturnType())) {
					classDataType = ReflectionHelper.getInstance().getGenericClass(m.getGenericReturnType());
				} else {
					classDataType = m.getReturnType();
				}
			}
		}

		return classDataType;
	}

	public final Annotation getRelationType() {
		Annotation relationType = null;
		Method m = this.getGetter();
		if (m != null) {
			// The first annotation found in the order ManyToOne, OneToMany, OneToOne, ManyToMany
			// is returned; ManyToOne is checked first here.
			if (m.isAnnotationPresent(ManyToOne.class)) {
				relationType = m.getAnnotation(ManyToOne.class);
			} else if (m.isAnnotationPresent(OneToMany.class)) {
				relationType = m.getAnnotation(OneToMany.class);
			} else if (m.isAnnotationPresent(OneToOne.class)) {
				relationType = m.getAnnotation(OneToOne.class);
			} else if (m.isAnnotationPresent(ManyToMany.class)) {
				relationType = m.getAnnotation(ManyToMany.class);
			}
		}
		return relationType;
	}

	public final BeanPropertie getMappedBy() {
		BeanPropertie propertie = null;
		String strMappedByPropertie = "";
		Method m = this.getGetter();
		Class classDataType = this.getTargetEntity();
		if (m != null) {
			if (m.isAnnotationPresent(OneToMany.class)) {
				OneToMany annotation = m.getAnnotation(OneToMany.class);
				if (annotation != null) {
					strMappedByPropertie = annotation.mappedBy();
				}
			}
			if (m.isAnnotationPresent(OneToOne.class)) {
				OneToOne annotation = m.getAnnotation(OneToOne.class);
				if (annotation != null) {
					strMappedByPropertie = annotation.mappedBy();
				}
			}
			if (m.isAnnotationPresent(ManyToMany.class)) {
				ManyToMany annotation = m.getAnnotation(ManyToMany.class);
				if (annotation != null) {
					strMappedByPropertie = annotation.mappedBy();
				}
			}
		}

		if (!strMappedByPropertie.equalsIgnoreCase("") && classDataType != null && strMappedByPropertie != null) {
			propertie = new BeanPropertie(classDataType, strMappedByPropertie);
		}
		return propertie;
	}

	public final Boolean isRelationship() {
		Boolean bRelationship = false;
		if (this.getRelationType() != null) {
			bRelationship = true;
		}
		return bRelationship;
	}

	public final Boolean isBidirectional() {
		return false;
	}

	/**
	 * True when no mappedBy is found, which means the owning side of a relation, and also for
	 * every property that is not a relationship.
	 */
	public final Boolean isMapper() {
		Boolean bMapper = false;
		if (this.getMappedBy() == null) {
			bMapper = true;
		}
		return bMapper;
	}

	public final Boolean isTransient() {
		if (!bAreAnnotationsInited) {
			initAnnotations();
		}
		return bTransient;
	}

	public final Boolean hasGUI() {
		if (getGUI() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike validatePropertieName, this neither checks for an uppercase char nor lowercases, so
	 * "getName" gives "Name" and "issue" gives "sue".
	 */
	public final String prepareAttributeName(String strMethodNameGot) {
		String strAttributeName = "";
		if (strMethodNameGot.startsWith("get")) {
			strAttributeName = strMethodNameGot.substring(3);
		} else if (strMethodNameGot.startsWith("set")) {
			strAttributeName = strMethodNameGot.substring(3);
		} else if (strMethodNameGot.startsWith("is")) {
			strAttributeName = strMethodNameGot.substring(2);
		} else {
			strAttributeName = strMethodNameGot;
		}
		return strAttributeName;
	}

	/**
	 * For the inverse side the owning property on the target class is used instead. The bean that
	 * is an instance of the owner's class receives the other bean through the setter. Returns null
	 * when this is not a relationship.
	 */
	public final BasicBean performeJoin(BasicBean beanA, BasicBean beanB) throws InvocationTargetException,
			IllegalAccessException, IllegalArgumentException {
		BasicBean beanMapper = null;
		BasicBean beanJoin = null;
		Method mSetter = null;
		BeanPropertie propertie = this;

		// E.g. for the inverse Customer.orders the owning Order.customer is used, and if beanA is
		// an Order then setCustomer(beanB) is called; the resolved property needs a setter or add
		// method.
		if (isRelationship()) {
			if (!isMapper()) {
				propertie = getMappedBy();
			}
			mSetter = propertie.getSeter();
			if (propertie.getClassPropertie().isInstance(beanA)) {
				beanMapper = beanA;
				beanJoin = beanB;
			} else {
				beanMapper = beanB;
				beanJoin = beanA;
			}
			mSetter.invoke(beanMapper, beanJoin);

		}
		return beanMapper;
	}

	/**
	 * Only a getter without parameters is invoked. Null is returned when there is no such getter
	 * or when an IllegalAccessException is logged.
	 */
	public final Object invokeGetter(Object objectGot) throws InvocationTargetException, IllegalArgumentException {
		Object object = null;
		Method method = this.getGetter();
		if (method != null && method.getParameterTypes().length == 0) {
			method.setAccessible(true);
			try {
				object = method.invoke(objectGot);
			} catch (IllegalAccessException e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
			}
		}
		return object;
	}

	/**
	 * The array elements are passed as the setter's arguments. When no setter or add method
	 * resolves, nothing happens.
	 */
	public final void invokeSetter(Object objectGot, Object[] objParameterGot) throws InvocationTargetException,
			IllegalArgumentException {
		Method method = this.getSeter();
		if (method != null) {
			method.setAccessible(true);
			try {
				method.invoke(objectGot, objParameterGot);
			} catch (IllegalAccessException e) {
				logger.error(ExceptionLogHelper.formatException(e), e);
			}
		}
	}

	private Integer getGUIOrder() {
		Integer iOrder = null;
		// Without a positive GUI Order, the sum of the name's char codes is used, e.g. "id" gives
		// 105 + 100 = 205, so such properties sort by that sum.
		if (getGUI() != null && getGUI().Order() > 0) {
			iOrder = new Integer(getGUI().Order());
		} else {
			int i = 0;
			for (char c : getPropertieName().toCharArray()) {
				i = i + c;
			}
			iOrder = new Integer(i);
		}
		return iOrder;
	}

	private String getGUIType() {
		String strType = "";
		if (getGUI() != null) {
			strType = getGUI().Type();
		}
		// An empty GUI Type falls back to a widget derived from the target entity, which is the
		// element type for collections; any other type gives "input".
		if (strType.equalsIgnoreCase("")) {
			Class type = getTargetEntity();
			if (Integer.class.equals(type) || int.class.equals(type)) {
				strType = "number";
			} else if (Long.class.equals(type) || long.class.equals(type)) {
				strType = "number";
			} else if (Double.class.equals(type) || double.class.equals(type)) {
				strType = "number";
			} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
				strType = "boolean";
			} else if (Calendar.class.equals(type)) {
				strType = "datetime";
			} else if (Date.class.equals(type)) {
				strType = "datetime";
			} else if (byte[].class.equals(type)) {
				strType = "file";
			} else {
				strType = "input";
			}
		}
		return strType;
	}
	
	private void initAnnotations() {
		bTransient = false;
		// Rescanning starts from bTransient = false, and each annotation fills at most one field
		// through the else-if chain.
		for (Annotation annotation : getAnnotations()) {
			if (GUI.class.isAssignableFrom(annotation.getClass())) {
				gui = (GUI) annotation;
			} else if (LookupType.class.isAssignableFrom(annotation.getClass())) {
				lookupType = (LookupType) annotation;
			} else if (Lable.class.isAssignableFrom(annotation.getClass())) {
				lable = (Lable) annotation;
			} else if (Length.class.isAssignableFrom(annotation.getClass())) {
				length = (Length) annotation;
			}else if (Transient.class.isAssignableFrom(annotation.getClass())) {
				bTransient = true;
			}
		}
		bAreAnnotationsInited = true;
	}

	public final Length getLength() {
		if (!bAreAnnotationsInited) {
			initAnnotations();
		}
		return length;
	}
	
	public final GUI getGUI() {
		if (!bAreAnnotationsInited) {
			initAnnotations();
		}
		return gui;
	}

	public final LookupType getLookupType() {
		// Checks the field instead of the init flag, so a property without LookupType rescans the
		// annotations on every call.
		if (lookupType == null) {
			initAnnotations();
		}
		return lookupType;
	}

	public final XmlTree getGUI(PortalSession portalSessionGot) {
		return null;
	}

	public Lable getLable() {
		if (!bAreAnnotationsInited) {
			initAnnotations();
		}
		return lable;
	}

	public String getLable(PortalSession sessionGot) {
		// The first result is cached for all later calls, so a later session with another locale
		// still gets the label chosen first.
		if (strLable == null) {
			// Without a session the label is looked up for German.
			Locale locale = new Locale("de");
			if (sessionGot != null) {
				strLable = sessionGot.getLable(this.getGetter());
				locale = sessionGot.getLocale();
			}
			if (this.getLable() != null) {

				if (strLable == null || strLable.equalsIgnoreCase("")) {
					// Locale equality needs an exact match, so a session locale such as "de_DE"
					// matches none of these and the property name is used.
					if (Locale.GERMAN.equals(locale)) {
						strLable = getLable().LableDE();
					} else if (Locale.ENGLISH.equals(locale)) {
						strLable = getLable().LableEN();
					} else if (Locale.FRENCH.equals(locale)) {
						strLable = getLable().LableFR();
					} else if (Locale.ITALIAN.equals(locale)) {
						strLable = getLable().LableIT();
					}
					
				}
			}
			// Wenn wir immer noch keinens Label haben dann einfach die Beanpropertie nehmen
			if (strLable == null || strLable.equalsIgnoreCase("")) {
				strLable = this.getPropertieName();
			}

		}

		return strLable;
	}
}
