package com.solsarel.util.miscs;

import com.solsarel.util.formating.ExceptionLogHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
/**
 * com.solsarel.util.miscs
 * <br>
 * Comparator jeden Objektes welches "Comparable" mit dem eigentlichen Objekt implementiert ist
 *
 */
public class ReflectComparator implements Comparator {

	/**
	 * Log
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Methode auf welche invoked werden soll
	 */
	private Method method;

	/**
	 * Parameter der zu invokenden Methode
	 */
	private Object[] paramValues;

	/**
	 * class des zu sortenden objektes
	 */
	private Class myClass;

	/**
	 * neue instance eines comparators, der methode eine instance method
	 * @param classGot
	 * @param methodGot
	 * @param paramValuesGot
	 */
	public ReflectComparator(Class classGot, Method methodGot, Object[] paramValuesGot){
		this.setMyClass(classGot);
		this.setMethod(methodGot);
		this.setParamValues(paramValuesGot);
	}

	/**
	 * neue instance eines comparators, der methode eine instance method
	 * @param classGot
	 * @param strMethodNameGot
	 * @param paramTypesGot
	 * @param paramValuesGot
	 * @throws NoSuchMethodException
	 */
	public ReflectComparator(Class<?> classGot, String strMethodNameGot, Class[] paramTypesGot, Object[] paramValuesGot) throws NoSuchMethodException{
		this.setMyClass(classGot);
		Method methodGot = classGot.getMethod(strMethodNameGot, paramTypesGot);
		this.setMethod(methodGot);
		this.setParamValues(paramValuesGot);
	}

	/**
	 * neue instance eines comparators, der methode eine instance method
	 * @param classGot
	 * @param strMethodNameGot
	 * @throws NoSuchMethodException
	 */
	public ReflectComparator(Class<?> classGot, String strMethodNameGot) throws NoSuchMethodException{
		this.setMyClass(classGot);
		Class[] parameterTypes = new Class[0];
		Object[] paramValuesGot = new Object[0];
		Method methodGot = classGot.getMethod(strMethodNameGot, parameterTypes);
		this.setMethod(methodGot);
		this.setParamValues(paramValuesGot);
	}

	/**
	 * neue instance eines comparators, Class, Methode und Parameter werden danach ueber die Setter gesetzt
	 */
	public ReflectComparator(){
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		// Any invocation or cast failure leaves the result at 0, so the broken pair counts as
		// equal instead of stopping the sort.
		int iComparatore = 0;
		// the cast throws a ClassCastException for objects of another class
		Object obj1 = this.getMyClass().cast(o1);
		Object obj2 = this.getMyClass().cast(o2);
		try{
			iComparatore = this.compareReflection(obj1, obj2);
		}catch(ClassCastException e){
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		return iComparatore;
	}

	/**
	 * compares the Objects o1 and o2 by the values the configured method returns for them
	 * @param o1
	 * @param o2
	 * @return
	 */
	private final int compareReflection(Object o1, Object o2){
		int iComparatore = 0;
		try{
			iComparatore = this.compareTo(o1,
										     this.getMethod(),
										     this.getParamValues(),
										     o2,
										     this.getMethod(),
										     this.getParamValues());
		}catch(IllegalArgumentException e){
			logger.error(ExceptionLogHelper.formatException(e), e);
		}catch(IllegalAccessException e){
			logger.error(ExceptionLogHelper.formatException(e), e);
		}catch(InvocationTargetException e){
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		return iComparatore;
	}

	/**
	 * @return The method to be invoked in any compare call
	 */
	protected final Method getMethod() {
		return this.method;
	}

	/**
	 *
	 * @param methodGot
	 */
	protected final void setMethod(Method methodGot) {
		this.method = methodGot;
	}

	/**
	 * @return Parameters of the Method to be invoked in any compare call
	 */
	protected final Object[] getParamValues() {
		return this.paramValues;
	}

	/**
	 * parameters are set once as class members, the same parameters will be used for invocation in the compare calls
	 * @param paramValuesGot
	 */
	protected final void setParamValues(Object[] paramValuesGot) {
		this.paramValues = paramValuesGot;
	}

	/**
	 * invokes method1Got on object1Got and method2Got on object2Got and compares the returned values,
	 * null values are ordered first
	 * @param object1Got
	 * @param method1Got
	 * @param paramValues1Got
	 * @param object2Got
	 * @param method2Got
	 * @param paramValues2Got
	 * @return negative, zero or positive as the first value is less than, equal to or greater than the second
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	protected final int compareTo(Object object1Got, Method method1Got, Object[] paramValues1Got, Object object2Got, Method method2Got, Object[] paramValues2Got) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		int iComparator = 0;

		// Both objects are invoked with the same stored parameters; a null paramValues means no
		// arguments.
		Object o1ValueGot = method1Got.invoke(object1Got, paramValues1Got);
		Object o2ValueGot = method2Got.invoke(object2Got, paramValues2Got);

		if (o1ValueGot == null && o2ValueGot == null){
			iComparator = 0;
		}else if(o1ValueGot == null){
			iComparator = -1;
		}else if(o2ValueGot == null){
			iComparator = 1;
		}else{
			if (String.class.isInstance(o1ValueGot) && String.class.isInstance(o2ValueGot)){
				// Strings are compared ignoring case, so "abc" and "ABC" are equal and end up in
				// the same group.
				iComparator = ((String)o1ValueGot).compareToIgnoreCase((String)o2ValueGot);
			}else if (Integer.class.isInstance(o1ValueGot) && Integer.class.isInstance(o2ValueGot)){
				iComparator = ((Integer)o1ValueGot).compareTo((Integer)o2ValueGot);
			}else if (Double.class.isInstance(o1ValueGot) && Double.class.isInstance(o2ValueGot)){
				iComparator = ((Double)o1ValueGot).compareTo((Double)o2ValueGot);
			}else if (Long.class.isInstance(o1ValueGot) && Long.class.isInstance(o2ValueGot)){
				iComparator = ((Long)o1ValueGot).compareTo((Long)o2ValueGot);
			}else if (Calendar.class.isInstance(o1ValueGot) && Calendar.class.isInstance(o2ValueGot)){
				iComparator = ((Calendar)o1ValueGot).compareTo((Calendar)o2ValueGot);
			}else{
				// Mixed or other types fall back to Comparable, so two values of different classes
				// can throw ClassCastException here.
				iComparator = ((Comparable)o1ValueGot).compareTo((Comparable)o2ValueGot);
			}
		}

		return iComparator;
	}

	/**
	 * @return the class of the to compare object
	 */
	public final Class getMyClass() {
		return this.myClass;
	}

	public final void setMyClass(Class myClass) {
		this.myClass = myClass;
	}

	/**
	 * Descending order is produced by reversing the ascending sort, so elements that compare equal
	 * also reverse their relative order.
	 */
	public final void sort(List<Comparable> lSortableGot, boolean ascending){
		Collections.sort(lSortableGot, this);
		if (!ascending){
			Collections.reverse(lSortableGot);
		}
	}

	/**
	 * @param listToGroupGot list which is sorted and grouped by the value of the method
	 * @return groups of consecutive elements with an equal value, calendars are grouped by day
	 */
	public final Collection<Collection> groupBy(List<Comparable> listToGroupGot){
		Collection<Collection> colGroup = new Vector<Collection>();
		Collection<Object> colGroupElement = null;
		Collections.sort(listToGroupGot, this);
		Comparable oGroupCriteriaForeRunner = null;
		for (Object objectToGroup: listToGroupGot) {
			// Compare the Criteria by which these objects shall be grouped
			Comparable oGroupCriteria = null;
			try{
				// A failed invocation is logged and treated like a null value.
				oGroupCriteria = (Comparable) this.getMethod().invoke(objectToGroup, getParamValues());
			}catch (IllegalArgumentException e){
				logger.error(ExceptionLogHelper.formatException(e), e);
			}catch (IllegalAccessException e){
				logger.error(ExceptionLogHelper.formatException(e), e);
			}catch (InvocationTargetException e){
				logger.error(ExceptionLogHelper.formatException(e), e);
			}
			// Objects with a null value are not added to any group and do not become the new
			// previous value.
			if (oGroupCriteria != null){
				if (oGroupCriteriaForeRunner == null){
					colGroupElement = new Vector<Object>();
					colGroupElement.add(objectToGroup);
				}else{
					if (Calendar.class.isInstance(oGroupCriteria)){
						Calendar calGroupCriteria = ((Calendar)oGroupCriteria);
						// Builds the date key by joining the numbers with separators; month is
						// 0-based. For example, 2020, month 0, day 11 gives "2020-0-11", while
						// 2020, month 1, day 1 gives "2020-1-1". Different days get different keys.
						String strDateGroupCriteria = String.valueOf(calGroupCriteria.get(Calendar.YEAR))+"-"+String.valueOf(calGroupCriteria.get(Calendar.MONTH))+"-"+String.valueOf(calGroupCriteria.get(Calendar.DAY_OF_MONTH));
						Calendar calGroupCriteriaForeRunner = ((Calendar)oGroupCriteriaForeRunner);
						String strGroupCriteriaForeRunner = String.valueOf(calGroupCriteriaForeRunner.get(Calendar.YEAR))+"-"+String.valueOf(calGroupCriteriaForeRunner.get(Calendar.MONTH))+"-"+String.valueOf(calGroupCriteriaForeRunner.get(Calendar.DAY_OF_MONTH));
						if (strGroupCriteriaForeRunner.equals(strDateGroupCriteria)){
							colGroupElement.add(objectToGroup);
						}else{
							colGroupElement = new Vector<Object>();
							colGroupElement.add(objectToGroup);
						}
					}else if ((String.class.isInstance(oGroupCriteria) && String.class.isInstance(oGroupCriteriaForeRunner)) ? ((String)oGroupCriteriaForeRunner).compareToIgnoreCase((String)oGroupCriteria) == 0 : oGroupCriteriaForeRunner.compareTo(oGroupCriteria) == 0){
						colGroupElement.add(objectToGroup);
					}else{
						colGroupElement = new Vector<Object>();
						colGroupElement.add(objectToGroup);
					}
				}
				oGroupCriteriaForeRunner = oGroupCriteria;
			}
			// contains uses equals on the groups, so an earlier group with equal contents also
			// prevents the current group from being added.
			if (colGroupElement != null && !colGroup.contains(colGroupElement)){
				colGroup.add(colGroupElement);
			}
		}
		return colGroup;
	}
}
