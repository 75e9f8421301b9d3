/*
 * A single-slot box whose value starts null unless one is given, and can be read or replaced at
 * any time.
 */
package com.obmetra.common;

/**
 * Mutable holder, used to hand a value back through a parameter.
 */
public class Ptr<T>
{
	T _value;

	public Ptr()
	{
	}

	public Ptr(T value)
	{
		_value = value;
	}

	public T get()
	{
		return _value;
	}

	public void set(T value)
	{
		_value = value;
	}
}
