/*
 * Scans named packages on the classpath, whether directories or JAR files, for classes. It keeps
 * what it finds in a static, sorted set and answers subclass queries against that set. The first
 * getInstance call fills setManagedEntities, and getChildEntities and getChildEntitiesRecursive
 * iterate that field directly, so it must be filled before they run. Other helpers cut class names
 * at '$', look up public methods by name and read the first generic type argument of a type. Two
 * further helpers inject an EntityManager into the first @PersistenceContext field of a bean,
 * caching one EntityManagerFactory per unit name.
 */
package com.solsarel.util.hibernate;

import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.miscs.ReflectComparator;
import com.solsarel.util.portal.PortalSession;
import com.solsarel.util.xml.XmlTree;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.proxy.HibernateProxyHelper;

public final class ReflectionHelper {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ReflectionHelper instance = null;
	/**
	 * Null until getInstance has run. The set is ordered by a ReflectComparator built on
	 * getSimpleName, and a TreeSet keeps only the first of two elements its comparator treats as
	 * equal.
	 */
	public static SortedSet<Class> setManagedEntities = null;
	/**
	 * Shared by every initSessionBean(Object) call; reads and inserts happen while holding this
	 * map's monitor.
	 */
	private static final Map<String, EntityManagerFactory> mapEntityManagerFactories = new HashMap<String, EntityManagerFactory>();

	private ReflectionHelper() {
		// getManagedEntities sorts this array in place before scanning, so the order written here
		// does not decide scan order.
		String[] pstrPackages = new String[] { "org.jbpm.identity", "org.jbpm.graph.def", "org.jbpm.graph.node", "org.jbpm.taskmgmt.exe", "org.jbpm.context.exe", "com.solsarel.base.entities", "com.solsarel.pms.entities", "com.solsarel.bpm.entities", "com.solsarel.crm.entities", };
		setManagedEntities = getManagedEntities(pstrPackages);
	}

	public static final ReflectionHelper getInstance() {
		if (instance == null) {
			instance = new ReflectionHelper();
		}
		return instance;
	}

	public String getAcceptedClassesAsArrayString(Class classGot) {
		return "['java.lang.Object','void']";
	}

	public Vector<Class> getSuperClasses(Class classGot) {
		Vector<Class> vClasses = new Vector<Class>();
		// Walks from classGot upward and stops before Object or a null superclass. Abstract
		// classes are left out but the walk continues past them, so for C extends abstract B
		// extends A the result is [C, A], most specific first.
		for (Class classSuper = classGot; (classSuper != null && !Object.class.equals(classSuper)); classSuper = classSuper.getSuperclass()) {
			if (!Modifier.isAbstract(classSuper.getModifiers())) {
				vClasses.add(classSuper);
			}
		}
		return vClasses;
	}

	public Map<String, Method> getMethodMap(Class classGot) {

		Map<String, Method> method = new HashMap<String, Method>();
		// getMethods gives public methods, inherited ones included. Overloads share a name, so
		// each put replaces the previous one and only one method per name survives.
		for (Method m : classGot.getMethods()) {
			m.setAccessible(true);
			method.put(m.getName(), m);
		}
		return method;
	}

	public static Class getGenericClass(Method methodGot) {
		Log logger = LogFactory.getLog(ReflectionHelper.class);
		if (methodGot == null) {
			return null;
		}
		Class classGenericType = null;
		Type genericType = methodGot.getGenericReturnType();
		
		// Only a parameterized return type yields a class; a raw or plain return type leaves the
		// result null.
		if (genericType instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) genericType;
			Type[] actualTypeArguments = pt.getActualTypeArguments();
			// only the first type argument is used
			if (actualTypeArguments.length > 0) {
				Type actualType = actualTypeArguments[0];
				String strClassName = actualType.toString();
				// A Class prints as "class com.x.Item" or "interface com.x.Item", so the text
				// after the first space is the binary name. A nested parameterized argument or a
				// wildcard such as "? extends Foo" leaves text that Class.forName cannot load, so
				// the result stays null and the error is logged.
				strClassName = strClassName.substring(strClassName.indexOf(" ") + 1);
				try {
					classGenericType = Class.forName(strClassName);
				} catch (ClassNotFoundException e) {
					logger.error(ExceptionLogHelper.formatException(e), e);
				}
			}
		}
		return classGenericType;
	}

	public Class getGenericClassOLD(Method methodGot) {
		Class classGenericType = null;
		String strGenericTypeName = methodGot.getGenericReturnType().toString();
		if (strGenericTypeName.indexOf('<') > 0) {
			// Keeps the text between the first '<' and the last character. For example,
			// "java.util.List<com.x.Item>" becomes "com.x.Item".
			strGenericTypeName = strGenericTypeName.substring((strGenericTypeName.indexOf('<') + 1), (strGenericTypeName.length() - 1));
		}
		try {
			classGenericType = Class.forName(strGenericTypeName);
		} catch (ClassNotFoundException e) {
			// Any unloadable name falls back to Object. This includes a plain return type, which
			// prints as "class com.x.Item", or a two-argument type, whose text "K, V" is not a
			// class name.
			classGenericType = Object.class;
			LogFactory.getLog(ReflectionHelper.class).warn(ExceptionLogHelper.formatException(e), e);
		}
		return classGenericType;
	}

	public Class getClass(Object objGot) {
		Class classValue = null;
		try {
			// Reloads the class by its name cut at '$', so an object of com.x.Order$Inner resolves
			// to com.x.Order. If that name fails to load, the object's own class is returned.
			classValue = Class.forName(getClassName(objGot.getClass()));
		} catch (ClassNotFoundException e) {
			LogFactory.getLog(ReflectionHelper.class).warn(ExceptionLogHelper.formatException(e), e);
			classValue = objGot.getClass();
		}
		return classValue;
	}

	public String getClassName(Object objGot) {
		return getClassName(objGot.getClass());
	}

	public String getClassName(Class clasGot) {
		String strClassName = clasGot.getName();
		// Cuts at the first '$'. The check is "> 0", so a name that begins with '$' is returned
		// whole.
		if (strClassName.indexOf('$') > 0) {
			strClassName = strClassName.substring(0, strClassName.indexOf('$'));
		}
		return strClassName;
	}

	public String getBeanName(Class clasGot) {
		String strBeanName = getClassName(clasGot);
		// Keeps the text after the last dot; a class with no package has no dot, and the whole
		// name is returned.
		strBeanName = strBeanName.substring(strBeanName.lastIndexOf('.') + 1);
		return strBeanName;
	}

	public boolean isProxy(Class clasGot) {
		boolean bProxy = false;
		String strClassName = clasGot.getName();
		// Any name with '$' after its first character counts, so nested and anonymous classes also
		// return true.
		if (strClassName.indexOf('$') > 0) {
			bProxy = true;
		}
		return bProxy;
	}

	/**
	 * Lists only .class files that sit directly in the package, not in subpackages. Classes are
	 * loaded through the context class loader without running their static initializers, and any
	 * class that fails to load is dropped.
	 */
	public static Class[] getClassesFromPackage(String strPackageName) throws ClassNotFoundException {
		ArrayList<Class> classes = new ArrayList<Class>();
		File directory = null;
		String[] files = null;
		ClassLoader cld = null;
		try {
			cld = Thread.currentThread().getContextClassLoader();
			if(cld==null){
				throw new ClassNotFoundException("Can't get class loader.");
			}
			String path = strPackageName.replace('.', '/');
			URL resource = cld.getResource(path);
			if(resource==null){
				throw new ClassNotFoundException("No resource for " + path);
			}
			
			// A '!' marks a path inside a JAR. For example, "file:/C:/lib/app.jar!/com/x" splits
			// to "file:/C:/lib/app.jar". substring(5) drops "file:", and the drive-letter check
			// then drops the leading slash, giving "C:/lib/app.jar".
			if(resource.getPath().contains("!")) {
	            String[] arZipPath = resource.getPath().split("\\!");
	            if( arZipPath.length>=1){
	            	String strZipPath = arZipPath[0].substring(5);
	            	if (strZipPath.matches("/[A-Za-z]:.*")) {
	            		strZipPath = strZipPath.substring(1);
	            	}
	            	try {
	                    JarFile jarFile = new JarFile(new File(strZipPath));
	                    List<String> lClassNames = new ArrayList<String>();
	                	Enumeration e = jarFile.entries();
	                    while(e.hasMoreElements()) {
	                        JarEntry target = (JarEntry)e.nextElement();
	                        
	                        //test if the path is valid based on the criteria
	                        String strTargetName = target.getName();
	                        if(
	                            //check if class file
	                            strTargetName.endsWith(".class") 
	                            //check if in proper package
	                            && strTargetName.startsWith(path + "/")
	                            //skip directories
	                            && !target.isDirectory()){
	                            String strClassName = strTargetName.substring((path.length()+1));
	                            // A remaining '/' means the entry lies in a subpackage, so it is
	                            // skipped.
	                            if(!strClassName.contains("/")){
	                                lClassNames.add(strClassName);                                    
	                            }
	                        }
	                    }
	                    // JAR entries keep the archive's order; only the directory branch below is
	                    // sorted.
	                    files = lClassNames.toArray(new String[lClassNames.size()]);
	                } catch (IOException e) {
	                    throw new ClassNotFoundException(strPackageName + " ("+strZipPath+") does not appear to be a valid (JAR-) package");
	                }
	            }
	        } else {
	        	directory = new File(resource.getFile());
				if (!directory.exists()) {
					throw new ClassNotFoundException(strPackageName + " does not appear to be a valid package");
				}
				// A directory listing contains every entry; non-class names are filtered in the
				// loop below.
				files = directory.list();
				Arrays.sort(files);		
	        }
		} catch (NullPointerException x) {
			throw new ClassNotFoundException(strPackageName + " (" + directory + ") does not appear to be a valid package");
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".class")) {
				try {
					// Removes the six characters of ".class", so "Order.class" in package com.x
					// becomes "com.x.Order".
					String strClassName = strPackageName + '.' + files[i].substring(0, files[i].length() - 6);
					Class theClass = Class.forName(strClassName, false, cld);	
					classes.add(theClass);
				}catch(Exception x){
					//will be ignored
				}
			}
		}
		Class[] classesA = new Class[classes.size()];
		classes.toArray(classesA);
		return classesA;
	}



	public final Method getMethodByName(Class classGot, String strMethodNameGot) {
		Method m = null;
		// Builds the whole method map on every call. With overloads, the method returned is
		// whichever one getMethodMap kept for that name.
		m = getMethodMap(classGot).get(strMethodNameGot);
		return m;
	}

	public final Collection<Object> getCollection(@SuppressWarnings("rawtypes") ArrayList listGot) {
		// Copies the elements into a Vector in the list's iteration order.
		Collection<Object> col = new Vector<Object>();
		for(Object o : listGot) {
			col.add(o);
		}
		return col;
	}

	public static SortedSet<Class> getManagedEntities(String[] arStrPackageNameGot) {
		Comparator<? super Class> comp = null;
		try {
			comp = new ReflectComparator(Class.class,"getSimpleName");
		} catch (NoSuchMethodException e) {
			LogFactory.getLog(ReflectionHelper.class).error(ExceptionLogHelper.formatException(e), e);
		}
		SortedSet<Class> setAllClasses = new TreeSet<Class>(comp);
		// Sorts the caller's array in place. A package that fails to scan is logged and skipped,
		// and the remaining packages are still read.
		Arrays.sort(arStrPackageNameGot);
		for (String strPackageName : arStrPackageNameGot) {			
			try {
				for (Class classGot : getClassesFromPackage(strPackageName)) {
					setAllClasses.add(classGot);
				}
			} catch (ClassNotFoundException e) {
				LogFactory.getLog(ReflectionHelper.class).error(ExceptionLogHelper.formatException(e), e);
			}
		}
		return setAllClasses;
	}


	/**
	 * Returns only direct subclasses of classGot from setManagedEntities, abstract ones included,
	 * ordered by the same comparator as the managed set.
	 */
	public static final SortedSet<Class> getChildEntities(Class classGot) {
		Comparator<? super Class> comp = null;
		try {
			comp = new ReflectComparator(Class.class,"getSimpleName");
		} catch (NoSuchMethodException e) {
			LogFactory.getLog(ReflectionHelper.class).error(ExceptionLogHelper.formatException(e), e);
		}
		SortedSet<Class> setAllClasses = new TreeSet<Class>(comp);
		for(Class classchild : setManagedEntities){
			if(!classchild.isInterface()){
	    		if(classchild.getSuperclass()!=null) {
	    			if(classchild.getSuperclass().equals(classGot)){    				
			    		setAllClasses.add(classchild);
	    			}
	    		}
			}
		}		
		return setAllClasses;
	}

	/**
	 * Collects every descendant of classGot in setManagedEntities. Abstract classes are left out
	 * of the result, but their subclasses are still searched. For A, abstract B extends A and C
	 * extends B, the result is {C}.
	 */
	public static final Set<Class> getChildEntitiesRecursive(Class classGot) {
		Set<Class> setAllClasses = new HashSet<Class>();
		for(Class classchild : setManagedEntities){
    		if(classchild.getSuperclass()!=null){
    			if(classchild.getSuperclass().equals(classGot)){
    				if (!Modifier.isAbstract(classchild.getModifiers())) {
    					setAllClasses.add(classchild);
    				}
    				setAllClasses.addAll(getChildEntitiesRecursive(classchild)); //recursion
    			}
    		}
		}
		return setAllClasses;
	}
	public XmlTree getEntityTree(PortalSession portalSessionGot, XmlTree xmlClassGot) {
		return null;
	}

	public static final Class getGenericClass(Type typeGot) {
		Log logger = LogFactory.getLog(ReflectionHelper.class);
		Class c = null;
		// Same name extraction as the Method overload; a null or non-parameterized type returns
		// null.
		if (typeGot instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) typeGot;
			Type[] actualTypeArguments = pt.getActualTypeArguments();
			// only the first type argument is used
			if (actualTypeArguments.length > 0) {
				Type actualType = actualTypeArguments[0];
				String strClassName = actualType.toString();
				strClassName = strClassName.substring(strClassName.indexOf(" ") + 1);
				try {
					c = Class.forName(strClassName);
				} catch (ClassNotFoundException e) {
					logger.error(ExceptionLogHelper.formatException(e), e);
				}
			}
		}
		return c;
	}

	public static Class getGenericClass(Collection colGot) {
		Class classGeneric = null;
		// Judges by the first element only. A null or empty collection, or a null first element,
		// returns null; HibernateProxyHelper resolves the entity class without initializing a
		// proxy.
		if (colGot != null && !colGot.isEmpty()) {
			Object o = colGot.iterator().next();
			if (o != null) {
				classGeneric = HibernateProxyHelper.getClassWithoutInitializingProxy(o);
			}
		}
		return classGeneric;
	}

	public static final void initSessionBean(Object sessionBeanGot, EntityManager emGot) {
		Log logger = LogFactory.getLog(ReflectionHelper.class);
		Annotation annotation;
		String strUnitName;
		// Only fields declared on the bean's own class are searched, not inherited ones. The break
		// stops after the first annotated field, and the unit name is used only in the log
		// message.
		for (Field field : sessionBeanGot.getClass().getDeclaredFields()) {
			annotation = field.getAnnotation(PersistenceContext.class);
			if (annotation == null) {
				continue;
			}
			strUnitName = ((PersistenceContext) annotation).unitName();
			field.setAccessible(true);
			try {
				field.set(sessionBeanGot, emGot);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			logger.warn("SessionBean is initialized: " + strUnitName);
			break;
		}
	}

	public static final void initSessionBean(Object sessionBeanGot) {
		Log logger = LogFactory.getLog(ReflectionHelper.class);
		Annotation annotation;
		String strUnitName;
		for (Field field : sessionBeanGot.getClass().getDeclaredFields()) {
			annotation = field.getAnnotation(PersistenceContext.class);
			if (annotation == null) {
				continue;
			}
			strUnitName = ((PersistenceContext) annotation).unitName();
			EntityManagerFactory entityManagerFactory;
			// Checking and inserting under one lock means concurrent first calls for the same unit
			// create only one factory.
			synchronized (mapEntityManagerFactories) {
				entityManagerFactory = mapEntityManagerFactories.get(strUnitName);
				if (entityManagerFactory == null) {
					entityManagerFactory = Persistence.createEntityManagerFactory(strUnitName);
					mapEntityManagerFactories.put(strUnitName, entityManagerFactory);
				}
			}
			field.setAccessible(true);

			// A new EntityManager is created on every call, even when the factory comes from the
			// cache.
			EntityManager em = entityManagerFactory.createEntityManager();

			try {
				field.set(sessionBeanGot, em);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			logger.warn("SessionBean is initialized: " + strUnitName);
			break;
		}
	}
}
