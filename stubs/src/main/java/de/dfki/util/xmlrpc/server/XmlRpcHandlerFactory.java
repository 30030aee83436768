/*
 * Replacement (stand-in) for the outside class de.dfki.util.xmlrpc.server.XmlRpcHandlerFactory,
 * written for this project. It gives an Apache XML-RPC 2 handler (org.apache.xmlrpc.XmlRpcHandler)
 * that hands each call on to a public method of the target object; de.dfki.util.xmlrpc.ValueConverter
 * converts the values.
 */
package de.dfki.util.xmlrpc.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcHandler;

import de.dfki.util.xmlrpc.ValueConverter;

public final class XmlRpcHandlerFactory
{
	private XmlRpcHandlerFactory()
	{
	}

	/**
	 * Gives a handler that calls target's public method named like the part of the XML-RPC method
	 * name after the last '.', with as many arguments as the call has.
	 */
	public static XmlRpcHandler createHandlerFor(final Object target)
	{
		return (method, params) -> execute(target, method.substring(method.lastIndexOf('.') + 1), params);
	}

	private static Object execute(Object target, String name, Vector<?> params) throws Exception
	{
		// among overloads, take the one whose parameter classes take the most arguments unconverted
		Method best = null;
		Object[] bestArgs = null;
		int bestScore = -1;
		for (Method m : target.getClass().getMethods())
		{
			if (!m.getName().equals(name) || m.getParameterCount() != params.size())
			{
				continue;
			}
			Type[] types = m.getGenericParameterTypes();
			Object[] args = new Object[types.length];
			int score = 0;
			try
			{
				for (int i = 0; i < types.length; i++)
				{
					args[i] = ValueConverter.fromXmlRpc(params.get(i), types[i]);
					score += ValueConverter.rawClass(types[i]).isInstance(params.get(i)) ? 1 : 0;
				}
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			if (score > bestScore)
			{
				best = m;
				bestArgs = args;
				bestScore = score;
			}
		}
		if (best == null)
		{
			throw new Fault("no method " + name + " with " + params.size() + " fitting arguments in " + target.getClass().getName());
		}
		try
		{
			best.trySetAccessible();
			Object result = best.invoke(target, bestArgs);
			return best.getReturnType() == void.class ? Boolean.TRUE : ValueConverter.toXmlRpc(result, best.getGenericReturnType());
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			throw new Fault(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
		}
	}

	/**
	 * The exception the XML-RPC server turns into a fault. The server puts toString() into the
	 * fault, so toString() here is the bare message, which the client then gets.
	 */
	private static final class Fault extends Exception
	{
		private static final long serialVersionUID = 1L;

		Fault(String message)
		{
			super(message);
		}

		@Override
		public String toString()
		{
			return getMessage();
		}
	}
}
