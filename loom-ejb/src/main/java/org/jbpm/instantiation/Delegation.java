/*
 * stores a handler's class name and XML configuration as a persisted entity and turns them into
 * configured objects by reflection. instantiate loads the class through the thread's context class
 * loader, parses the configuration wrapped in a root element, and passes each top-level element to
 * setProperty, which tries a matching setter and then a field up the class hierarchy after convert
 * has turned the text into the target type. getInstance caches one such object, and the class name
 * and configuration setters drop that cache.
 */
package org.jbpm.instantiation;

import com.solsarel.base.LoomSerializableImpl;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * names the class of a handler (action, decision, assignment ...) and its configuration:
 * an XML fragment whose elements are set into the fields (or setters) of the same name of
 * each new instance.
 */
@Entity
@Table(name = "LOOM_DELEGATION")
public class Delegation extends LoomSerializableImpl {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(Delegation.class);

	private static final String strEXPRESSION = "expression";

	private String className;

	private String configuration;

	private String configType;

	private ProcessDefinition processDefinition;

	/**
	 * transient, so the cached object is neither persisted nor serialised and is rebuilt by
	 * getInstance after loading.
	 */
	private transient Object instance;

	public Delegation() {
	}

	public Delegation(String classNameGot) {
		className = classNameGot;
	}

	/**
	 * a copy of the given delegation (class name, configuration and process definition).
	 */
	public Delegation(Delegation delegation) {
		className = delegation.getClassName();
		configuration = delegation.getConfiguration();
		configType = delegation.getConfigType();
		processDefinition = delegation.getProcessDefinition();
	}

	@Override
	@Column(name = "CLASSNAME_")
	public String getClassName() {
		return className;
	}

	@Override
	public void setClassName(String className) {
		// the constructor of the base sets the entity's own class name first
		this.className = getClass().getSimpleName().equals(className) && this.className == null ? null : className;
		instance = null;
	}

	@Lob
	@Column(name = "CONFIGURATION_")
	public String getConfiguration() {
		return configuration;
	}

	public void setConfiguration(String configuration) {
		this.configuration = configuration;
		instance = null;
	}

	@Column(name = "CONFIGTYPE_")
	public String getConfigType() {
		return configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	@ManyToOne
	@JoinColumn(name = "PROCESSDEFINITION_")
	@XmlTransient
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	/**
	 * the configuration without the assignment expression: the handler's own parameters.
	 */
	@Transient
	public String getXMLParameters() {
		StringBuilder builder = new StringBuilder();
		Element root = parseConfiguration();
		if (root != null) {
			for (Object o : root.elements()) {
				Element element = (Element) o;
				// e.g. "<expression>x</expression><limit>5</limit>" yields "<limit>5</limit>";
				// without configuration the result is the empty string.
				if (!strEXPRESSION.equals(element.getName())) {
					builder.append(element.asXML());
				}
			}
		}
		return builder.toString();
	}

	/**
	 * the instance made by {@link #instantiate()}, made on first use.
	 */
	@Transient
	@XmlTransient
	public Object getInstance() {
		if (instance == null) {
			instance = instantiate();
		}
		return instance;
	}

	/**
	 * makes a new instance of the class and sets the configured values into it.
	 */
	public Object instantiate() {
		if (className == null) {
			throw new JbpmException("delegation " + getId() + " has no class name");
		}
		Object newInstance;
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// falls back to this class's loader when the thread has no context loader; a missing
			// class or one without an accessible no-argument constructor ends in a JbpmException.
			Class<?> clazz = Class.forName(className, true, classLoader != null ? classLoader : Delegation.class.getClassLoader());
			newInstance = clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new JbpmException("couldn't instantiate delegation class '" + className + "'", e);
		}
		Element root = parseConfiguration();
		if (root != null) {
			for (Object o : root.elements()) {
				Element element = (Element) o;
				// a leaf element gives its trimmed text, e.g. <limit> 5 </limit> gives "5"; an
				// element with child elements gives its inner content, text included, as XML.
				String value = element.elements().isEmpty() ? element.getTextTrim() : contentAsXML(element);
				setProperty(newInstance, element.getName(), value);
			}
		}
		return newInstance;
	}

	private static String contentAsXML(Element element) {
		StringBuilder builder = new StringBuilder();
		for (Object node : element.content()) {
			builder.append(((org.dom4j.Node) node).asXML());
		}
		return builder.toString();
	}

	private Element parseConfiguration() {
		if (configuration == null || configuration.trim().length() == 0) {
			return null;
		}
		try {
			SAXReader reader = new SAXReader();
			// the wrapping root lets a configuration hold several top-level elements, which a bare
			// XML document could not.
			Document document = reader.read(new StringReader("<configuration>" + configuration + "</configuration>"));
			return document.getRootElement();
		} catch (Exception e) {
			logger.warn("couldn't parse configuration of delegation '" + className + "': " + e.getMessage());
			// a malformed configuration is logged and replaced by an empty root, so instantiate
			// still returns an object with no properties set.
			return DocumentHelper.createElement("configuration");
		}
	}

	private static void setProperty(Object target, String name, String value) {
		// e.g. element "limit" gives "setLimit"; the first one-argument method of that name found
		// from the concrete class upward wins.
		String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Class<?> clazz = target.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(setterName) && method.getParameterTypes().length == 1) {
					Object converted = convert(value, method.getParameterTypes()[0]);
					// a null conversion cannot go into a primitive parameter, so such a setter is
					// skipped and the search continues with other overloads and then fields.
					if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
						try {
							method.setAccessible(true);
							method.invoke(target, converted);
							return;
						} catch (Exception e) {
							throw new JbpmException("couldn't set '" + name + "' on " + target.getClass().getName(), e);
						}
					}
				}
			}
		}
		// the field search also walks up to, but excluding, Object; a field found is set even when
		// private.
		for (Class<?> clazz = target.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, convert(value, field.getType()));
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				throw new JbpmException("couldn't set '" + name + "' on " + target.getClass().getName(), e);
			}
		}
		// an unknown name is only logged; instantiation goes on.
		logger.warn("configuration property '" + name + "' not found in " + target.getClass().getName());
	}

	private static Object convert(String value, Class<?> type) {
		// String and Object targets take the text as is, even empty; for other types, empty text
		// and unsupported types both give null.
		if (type == String.class || type == Object.class) {
			return value;
		}
		if (value == null || value.length() == 0) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		}
		return null;
	}

	@Override
	public String toString() {
		return "Delegation(" + className + ")";
	}
}
