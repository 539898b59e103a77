/*
 * Prints info, warn and debug messages, and trace objects, to standard output, each after a
 * tab-separated level tag; exceptions print their stack traces to standard error, which may
 * interleave out of order with stdout.
 */
package ru.galtatra.common;

public class ConsoleLogger implements ILogger
{
	@Override
	public void info(String message)
	{
		System.out.println("INFO:\t" + message);
	}

	@Override
	public void warn(String message)
	{
		System.out.println("WARN:\t" + message);
	}

	@Override
	public void debug(String message)
	{
		System.out.println("DEBUG:\t" + message);
	}

	@Override
	public void trace(Object obj)
	{
		System.out.println("TRACE:\t" + obj.toString());
	}

	@Override
	public void exception(Exception ex)
	{
		ex.printStackTrace();
	}
}
