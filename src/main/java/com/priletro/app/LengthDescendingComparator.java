/*
 * Orders objects as strings by casting both to String and delegating to
 * NativeLanguage.byLengthDescending, so any non-String element throws ClassCastException.
 */
package com.priletro.app;

import java.util.Comparator;

public final class LengthDescendingComparator implements Comparator
{
	@Override
	public final int compare(Object objectA, Object objectB)
	{
		return NativeLanguage.byLengthDescending((String) objectA, (String) objectB);
	}
}
