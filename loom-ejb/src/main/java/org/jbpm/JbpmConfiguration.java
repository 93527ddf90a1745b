package org.jbpm;

/**
 * entry point of the process engine: hands out the contexts the beans work with. The
 * engine needs no configuration file: persistence, user and calling bean are set on each
 * context by its creator (LoomInjection, InjectionHelper).
 */
public class JbpmConfiguration {

	private static final JbpmConfiguration instance = new JbpmConfiguration();

	protected JbpmConfiguration() {
	}

	public static JbpmConfiguration getInstance() {
		return instance;
	}

	/**
	 * Each call returns a new context with no entity manager, user or session bean set.
	 */
	public JbpmContext createJbpmContext() {
		return new JbpmContext(this);
	}
}
