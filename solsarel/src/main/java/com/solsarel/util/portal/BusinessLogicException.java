package com.solsarel.util.portal;

/**
 * This Exception can be thrown by an Business Logic Operation.
 * It is a Recoverable Exception and not a Programming Error; it usually
 * goes back to the user with an Error Message.
 * UseCase: E.g. an User name is form invalid or already exists, the password is wrong.
 * View: e.g. A conversion failed.
 */
public class BusinessLogicException extends Exception  {
 	private static final long serialVersionUID = -1803988069321421251L;

  /**
   * The message is meant to reach the user, so it should be readable text rather than a stack
   * detail.
   */
  public BusinessLogicException(String strMessageGot) {
		super(strMessageGot);
  }

}
