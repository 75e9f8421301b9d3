/*
 * Gives each thread its own Ptr<Integer> and Ptr<String>, each made the first time that thread
 * asks for it.
 */
package com.obmetra.common;

/**
 * One reusable Ptr of each kind per thread, so stream loops need not allocate holders per frame.
 */
public class ThreadLocalVariables
{
	/**
	 * initialValue runs once per thread on the first get, and later calls return that same holder.
	 * A value read from it must therefore be used before the thread's next user overwrites it.
	 */
	static final ThreadLocal<Ptr<Integer>> _ptrInteger = new ThreadLocal<Ptr<Integer>>()
	{
		@Override
		protected Ptr<Integer> initialValue()
		{
			return new Ptr<Integer>();
		}
	};

	static final ThreadLocal<Ptr<String>> _ptrString = new ThreadLocal<Ptr<String>>()
	{
		@Override
		protected Ptr<String> initialValue()
		{
			return new Ptr<String>();
		}
	};

	public static Ptr<Integer> getPtrInteger()
	{
		return _ptrInteger.get();
	}

	public static Ptr<String> getPtrString()
	{
		return _ptrString.get();
	}
}
