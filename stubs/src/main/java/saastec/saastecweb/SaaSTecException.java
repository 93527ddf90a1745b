package saastec.saastecweb;

/**
 * Stand-in for the checked fault of the outside SaaSTec form server; the fault string is the message.
 */
public class SaaSTecException extends Exception {

	private static final long serialVersionUID = 1L;

	public SaaSTecException(String message) {
		super(message);
	}
}
