/*
 * Hands out request codes 1, 2, 3 and so on from one counter shared by the whole process.
 */
package com.melvilia.dupahit;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each PendingIntent gets its own request code.
 */
public class RequestCodes
{
	private static final AtomicInteger nextCode = new AtomicInteger(1);
	
	public static int next()
	{
		// getAndIncrement is atomic, so two threads never receive the same code.
		return nextCode.getAndIncrement();
	}
}
