package com.solsarel.identity;

import com.solsarel.base.LoomException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.Tupel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.jbpm.instantiation.Delegation;

/**
 * Помощник для выражений идентификации пользователей (user), групп пользователей (group) и всех (all).
 * Позволяет искать пользователей и группы пользователей по шаблону.
 */
public class IdentityExpressionHelper {
	/**
	 * Регулярное выражение для анализа выражений в процессе проверки правильности выражений и в процессе извлечения информации о пользователях.
	 */
	public static String identitesExpressionMatcher = "(user|group|all)\\(((?>(?![\\)\\(;,]).)*)\\)(?>[;,]*|$)";

	/**
	 * Метод проверки правильности выражения.
	 * Выражение считается правильным, если оно не пусто и состоит только из частей вида
	 * user(...), group(...) или all(...) (без учета регистра), разделенных ',' или ';'.
	 *
	 * @param strExpressionGot проверяемое выражение
     *
	 * @return результат проверки выражения true / false
	 */
	public static boolean validateExpression(String strExpressionGot) {
		//result of AssignmentExpression validation...if false then invalid expression, else good.
		boolean bIsValid = false;
		//an empty expression is invalid
		if (StringUtils.isEmpty(strExpressionGot)) {
			return bIsValid;
		}
		// Case-insensitive, so "USER(x)" passes as well. Every well-formed part together with its
		// trailing separators is removed; anything left that is not whitespace makes the
		// expression invalid. For example, "user(a);group(b)" reduces to "".
		strExpressionGot = Pattern.compile(identitesExpressionMatcher, Pattern.CASE_INSENSITIVE).matcher(strExpressionGot).replaceAll("");
	    //remove all matched parts and check that only whitespace is left
	    bIsValid = StringUtils.isEmpty(strExpressionGot.trim());
	    return bIsValid;
	}

	/**
	 * Метод извлечения идентификационной информации из формулы идентификации пользователя/группы.
	 *
	 * @param strExpressionGot выражение
	 * @param sessionBeanGot сессионный бин
	 *
	 * @throws LoomException нет указанного типа пользователя/группы
	 *
 	 * @return список идентификаций пользователей
	 */
	@Interceptors(SortingInterceptor.class)
	public final static List<Identity> getIdentitiesFromIdentityExpression(String strExpressionGot,Object sessionBeanGot) throws LoomException {
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
		IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
		return getIdentitiesFromIdentityExpression(strExpressionGot,entityManager,identityManager);
	}

	/**
	 * Метод извлечения идентификационной информации из формулы идентификации пользователя/группы.
	 *
	 * @param strExpressionGot выражение
	 * @param entityManager бин EntityManager
	 * @param identityManager бин IdentityManager
	 *
	 * @throws LoomException нет указанного типа пользователя/группы
	 *
	 * @return список идентификаций пользователей
	 */
	@Interceptors(SortingInterceptor.class)
	public final static List<Identity> getIdentitiesFromIdentityExpression(String strExpressionGot, EntityManager entityManager, IdentityManager identityManager) throws LoomException {
		List<Identity> parsedIdentities = new ArrayList<Identity>();
		// An invalid or empty expression yields an empty list instead of an exception.
		if (validateExpression(strExpressionGot)) {
			//parse the users and/or groups info from the identity expression
			List<String[]> usersInfo = parseUsersInfoFromIdentityExpression(strExpressionGot);
			for (String[] info : usersInfo) {
				String className = info[0];
				// all(...) ignores its argument and stands for the whole current client.
				if (StringUtils.equalsIgnoreCase("all", className))  {
					parsedIdentities.add(identityManager.getCurrentClient());
				} else {
					String strName = info[1];
					// "*" becomes a SQL wildcard only for groups. For users, the name still goes
					// through LIKE, so any "%" or "_" it contains already acts as a wildcard.
					if (strName.contains("*")&&className.toLowerCase().equals("group")) {
						strName = strName.replaceAll("\\*", "%");
					}
					Client client = identityManager.getCurrentClient();
					// The lookup is limited to the current client, and class names are compared
					// case-insensitively.
					Query query = entityManager.createQuery("SELECT o FROM " + Identity.class.getName() + " o WHERE " + "lower(o.class) = lower(:className) AND " + "name LIKE :name AND " + "o.client.id = :id");
					query.setParameter("className",className);
					query.setParameter("name", strName);
					query.setParameter("id", client.getId());
					List<Identity> identities = query.getResultList();
					// An unmatched part fails the whole call, and nothing collected so far is
					// returned.
					if (identities.isEmpty()) {
						throw new LoomException(className + "(" + strName + ") doesn't exist!");
					} else {
						// A part may match several identities, and duplicates across parts are
						// kept.
						parsedIdentities.addAll(identities);
					}
				}
			}
		}
		return parsedIdentities;
	}

	/**
	 * Метод извлечения выражения (тип и аргумент) из конфигурации делегирования.
	 *
	 * @param delegation объект делегирования
     *
	 * @return пара из типа выражения и его аргумента или null
	 */
	public final static Tupel<String, String> getExpressionFromDelegation(Delegation delegation) {
		String strConfiguration;
		if (delegation == null) {
			return null;
		}

		strConfiguration = delegation.getConfiguration();
		if (strConfiguration == null || "".equalsIgnoreCase(strConfiguration)) {
			return null;
		}
		strConfiguration = strConfiguration.replace("<expression>", "");
		strConfiguration = strConfiguration.replace("</expression>", "");

		// Expects the form "type(arg)". For "user(bob)" this gives ["user", "bob)"], and the last
		// character is then cut off to leave "bob". Without "(", the index 1 access throws.
		String[] arExpression = strConfiguration.split("\\(");

		return new Tupel<String, String>(arExpression[0], arExpression[1]
				.substring(0, arExpression[1].length() - 1));
	}
	
	/**
	 * Parses the provided expression and returns a list identity parts of the expression. An identity part consists of a className (an identity
	 * class) and its name (string between the parentheses).
	 * 
	 * @param expression identity expression like user(1),group(2)
     *
	 * @return a matrix(two dimensions) of information about the user from the provided expression.The matrix has two columns. the first column
     *          is the class name (user, group, all) and the second one is the name.
	 */
	public static List<String[]> parseUsersInfoFromIdentityExpression(String expression) {
		List<String[]> usersInfo = new ArrayList<String[]>();
		// Uses the same pattern as validateExpression, so parsing agrees with validation. Group 1
		// is the type as written, not lower-cased, and group 2 is the argument with no
		// parentheses, ';' or ','.
		Pattern pattern = Pattern.compile(identitesExpressionMatcher, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(expression);
		while(matcher.find()){
			usersInfo.add(new String[] {matcher.group(1), matcher.group(2)});
		}
		return usersInfo;
	}
}
