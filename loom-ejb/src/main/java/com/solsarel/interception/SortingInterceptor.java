package com.solsarel.interception;

import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.miscs.ReflectComparator;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * SortingInterceptor.
 * <br><br>
 * Interceptor for sorting the objects before returning them.
 * This interceptor is used for a great amount of session beans (methods) where sorting is 
 * required for the objects (most likely used for getAll methods) 
 */

public class SortingInterceptor {
	//*** Variables ***
	Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Reads sortfields, offset and limit request headers; when the database cannot sort by the
	 * field, it drops them and sorts and pages the result in memory.
	 */
	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		//** Declarations **
		long duration = System.currentTimeMillis();
		long start = System.currentTimeMillis();
		
		Object obj = null;
		List<Comparable> objects;
		boolean sortingNeeded = false;
		Method method = context.getMethod();
		Object sessionBean = context.getTarget();
		Class propertyClass;
		Object bean = null;
		Method propertyGetter = null;
		String strPathPropertyName = null;
		WebServiceContext wsContext = SessionBeanHelper.getManagerBean(sessionBean, WebServiceContext.class);
		
		Class returnType = method.getReturnType();
		String[] strSortProperty = getSortingFieldPropertyName(wsContext);
		String[] strOffsetLimit = getOffsetLimit(wsContext);
		
		//** Preparations / finding out about sorting need / settings ***
		if(wsContext!=null && strSortProperty!=null){
			// Only methods declared to return List or Set with one type argument are checked; that
			// type must have a public no-argument constructor.
			if(returnType.isAssignableFrom(List.class) || 
					returnType.isAssignableFrom(Set.class)){
				
				ParameterizedType type = (ParameterizedType)method.getGenericReturnType();
				
		        Type[] parameterizedTypeClasses;
				parameterizedTypeClasses = type.getActualTypeArguments();
		        
				if(parameterizedTypeClasses.length==1){
		        	propertyClass = (Class)parameterizedTypeClasses[0];

					bean = propertyClass.newInstance();
					String strSortPropertyName = strSortProperty[0];
					
					PropertyDescriptor descriptor = null; 
					//!!!this is just for paths with depth 2. Add code for all levels if needed
					if(strSortProperty[0].contains(".")){
						// Only "a.b" paths are resolved; a deeper path uses just its first two
						// parts.
						String[] strArrayPathToDescriptor = strSortProperty[0].split("\\.");
						//getting descriptor in three steps: first descriptor is to get
						//object type of the object the second property is belonging to. 
						//This object type is the object where we can use the property descriptor for 
						//getting a possible Transient annotation and get the sort property
						strPathPropertyName = strArrayPathToDescriptor[0];
						PropertyDescriptor tempDescriptor = PropertyUtils.getPropertyDescriptor(bean, strPathPropertyName);
						Object objOfReturnType;
						objOfReturnType = tempDescriptor.getPropertyType().newInstance();
						descriptor = PropertyUtils.getPropertyDescriptor(objOfReturnType, strArrayPathToDescriptor[1]);
					} else {
						descriptor = PropertyUtils.getPropertyDescriptor(bean, strSortPropertyName);
					}
					
					//*** Sortproperty found? ***
					if(descriptor!=null){
				
						propertyGetter = descriptor.getReadMethod();
	
						Annotation annotation = null;
		
						if(propertyGetter != null){
							// ** check for annotation using the currently existing sort field  **
							annotation= propertyGetter.getAnnotation(Transient.class);
							
							// A Transient getter cannot be sorted in the database; a sibling named
							// field plus "Sort" is used instead when present.
							if(annotation!=null){	
								String descName = descriptor.getName();
								//check if sortfield (or field+Sort) for database sorting exists. If we found one
								//we use it instead of the field which has the transient annotation
								PropertyDescriptor propertyDescriptorSort = PropertyUtils.getPropertyDescriptor(bean, descName+"Sort");
								if(propertyDescriptorSort!=null){
									logger.debug("using db field instead of dbtransient: " + descName);
									String sort = (String) ((Collection)getRequestHeaders(wsContext).get("sortfields"))
									.iterator().next() ;	
									List<String> arSort = new ArrayList<String>(1);
									// replaceAll treats descName as a regular expression and also
									// rewrites any other occurrence in the header.
									arSort.add(sort.replaceAll(descName, descName+"Sort"));
									getRequestHeaders(wsContext).put("sortfields", arSort);	
								} else {
									logger.info("removed " + propertyGetter.getName() 
											+ "-sortfield, limit and offset from header due to annotation TRANSIENT");
									getRequestHeaders(wsContext).remove("sortfields");
									getRequestHeaders(wsContext).remove("offset");
									getRequestHeaders(wsContext).remove("limit");
		
									//manual sorting will be applied instead
									sortingNeeded = true;
								}
							} else {
								// ManyToOne properties are also sorted in memory rather than by
								// the database.
								annotation = propertyGetter.getAnnotation(ManyToOne.class);
								if(annotation!=null){
									//manual sorting will be applied instead
									sortingNeeded = true;
									//removing sortfields, offset and limit headers
									getRequestHeaders(wsContext).remove("sortfields");
									getRequestHeaders(wsContext).remove("offset");
									getRequestHeaders(wsContext).remove("limit");
								}
							}
						}
					} else {
						// An unknown sort property drops sorting and paging headers, so the whole
						// unsorted result is returned.
						logger.debug("Removing headers since there is no suffencent property descriptor for: " + strSortPropertyName);
						//removing sortfields, offset and limit headers
						getRequestHeaders(wsContext).remove("sortfields");
						getRequestHeaders(wsContext).remove("offset");
						getRequestHeaders(wsContext).remove("limit");
					}
				}				
			}
		}
		duration=System.currentTimeMillis()-duration;
		
		
		//**** proceed ***
		obj =  context.proceed();
		
		Calendar cal = Calendar.getInstance();
		
		long sortingDuration = System.currentTimeMillis();
		if(sortingNeeded){
			try{
				// A Set result is copied into a list for sorting and returned as an ordered set.
				boolean returnsSet = obj instanceof Set;
				objects = returnsSet ? new ArrayList<Comparable>((Set) obj) : (List) obj;
				if(objects!=null && objects.size()>0){
					//*** sort objects ***
					// the getter of a dotted path belongs to the class that its first part refers to
					ReflectComparator reflectComparator = new ReflectComparator(null == strPathPropertyName ? bean.getClass()
							: propertyGetter.getDeclaringClass(), propertyGetter.getName());
					boolean ascending = true;
					// The second token of the sort field sets the order; only "desc", in any case,
					// means descending.
					if(strSortProperty.length>1 && "desc".equalsIgnoreCase(strSortProperty[1])){
						ascending = false;
					}
					if(null == strPathPropertyName){
						reflectComparator.sort(objects, ascending);
					} else {
						// compares the objects that the first part refers to; null ones come first, as null values do
						Collections.sort(objects, new BeanComparator<Comparable>(strPathPropertyName, Comparator.nullsFirst(reflectComparator)));
						if(!ascending){
							Collections.reverse(objects);
						}
					}
					
					//*** cut objects using offset and limit. ***
					List<Comparable> limitedObjects = new ArrayList<Comparable>();

					// Paging applies only when both offset and limit were sent; otherwise the full
					// sorted list is returned.
					if(strOffsetLimit[0]!=null && strOffsetLimit[1]!=null){
						int iOffset = Integer.parseInt(strOffsetLimit[0]);
						int iLimit = Integer.parseInt(strOffsetLimit[1]);

						//** cut if there are enough objects available ***
						if(objects.size()>iOffset){
							//*** iterate to fetch up to limit values ***
							for(int i=iOffset; i<iOffset+iLimit; i++){
								if(objects.size()>i && objects.get(i)!=null){
									limitedObjects.add(objects.get(i));
								}
							}
							obj = limitedObjects;
						} else {
							// An offset at or past the end returns an empty page.
							obj = limitedObjects;
						}
					}
					if(returnsSet){
						obj = new LinkedHashSet<Comparable>(obj instanceof Set ? objects : (List<Comparable>) obj);
					}

				}
			}catch(RuntimeException e){
				logger.warn(e);
			}
		}
		
		sortingDuration = System.currentTimeMillis()-sortingDuration;
		logger.debug("Sorting " + (Calendar.getInstance().getTimeInMillis()-cal.getTimeInMillis()));
		logger.debug("SortingInterceptor: " + (sortingDuration+duration));
		logger.debug("Total: " + (Calendar.getInstance().getTimeInMillis()-start));

		return obj;
	}
	
	private MessageContext getMessageContext(WebServiceContext wsContext){
		MessageContext messageContext = null;
		try{
			messageContext = wsContext.getMessageContext();
		} catch (Exception e) {
			logger.warn("No MessageContext available.");
		}
		
		return messageContext;
	}

	private String[] getSortingFieldPropertyName(WebServiceContext wsContext){
		String[] strSortProperty = null;
		
		if(wsContext!=null){
			try {
				Map<String,Object> mapREQUEST_HEADERS = getRequestHeaders(wsContext);
				
				if(mapREQUEST_HEADERS!=null){
					List<String> colFieldNames = (List<String>)mapREQUEST_HEADERS.get("sortfields");
					if(colFieldNames!=null){
						for(String strFieldTemp : colFieldNames){
							// Fields may be separated by comma or semicolon; only the last one
							// wins, split into property and optional direction.
							for(String strField : strFieldTemp.split(",|;")){
								if(strField!=null){
									strField = strField.trim();
									String[] strFieldAr = strField.split(" ");
									strSortProperty = strFieldAr;
									// A field without direction throws ArrayIndexOutOfBounds here;
									// it is caught below and sorting is skipped.
									logger.debug("sortfield: " + strFieldAr[0] + " " + strFieldAr[1]);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				logger.warn(ExceptionLogHelper.formatException(e), e);
			}
		}
		return strSortProperty;
	}
	
	private String[] getOffsetLimit(WebServiceContext wsContext){
		String[] strOffsetLimit = new String[2];
		
		if(wsContext!=null){
			try {
				Map<String,Object> mapREQUEST_HEADERS = getRequestHeaders(wsContext);
				
				if(mapREQUEST_HEADERS!=null){
					List<String> colFieldNames = (List<String>)mapREQUEST_HEADERS.get("offset");
					if(colFieldNames!=null && colFieldNames.get(0)!=null){
						strOffsetLimit[0] = colFieldNames.get(0);
					}
					
					colFieldNames = (List<String>)mapREQUEST_HEADERS.get("limit");
					if(colFieldNames!=null && colFieldNames.get(0)!=null){
						strOffsetLimit[1] = colFieldNames.get(0);
					}
				}
			} catch (Exception e) {
				logger.warn(ExceptionLogHelper.formatException(e), e);
			}
		}
		return strOffsetLimit;
	}

	private Map<String,Object> getRequestHeaders(WebServiceContext wsContext){
		Map<String,Object> mapREQUEST_HEADERS = null;
		
		try {
			MessageContext messageContext = getMessageContext(wsContext);
			
			if(messageContext!=null){
				// Header values are lists of strings, keyed by the JAX-WS request headers
				// property.
				mapREQUEST_HEADERS = (Map<String,Object>)messageContext.get("javax.xml.ws.http.request.headers");
			}
		} catch (Exception e) {
			logger.warn(ExceptionLogHelper.formatException(e), e);
		}
		
		return mapREQUEST_HEADERS;
	}
}
