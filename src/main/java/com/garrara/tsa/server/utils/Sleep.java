/*
 * Yields the thread, then sleeps the given milliseconds, ignoring interrupts.
 */
package com.garrara.tsa.server.utils;

public class Sleep {

	public static void sleep(int time) {
		
		Thread.yield();
		
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
		
	}
}
