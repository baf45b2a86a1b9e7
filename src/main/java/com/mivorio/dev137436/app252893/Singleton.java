/*
 * Holder idiom: the only instance is created when Holder is first initialized.
 */
package com.mivorio.dev137436.app252893;

public final class Singleton
{
	private Singleton() {}

	static final class Holder
	{
		public static final Singleton INSTANCE = new Singleton();
	}
}
