package com.solsarel.util.daemon;

/**
 * Runnable job thread; currently does nothing when run<br>
 */
public class JobThread  implements Runnable{
	/**
	 * The body is empty, so running this has no effect.
	 */
	public void run() {
		
	}
}
