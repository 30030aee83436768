/*
 * Replacement (stand-in) for the outside class de.dfki.util.xmlrpc.XmlRpc, written for this
 * project. It hands the calls on to the client of Apache XML-RPC 2 (org.apache.xmlrpc.XmlRpcClient);
 * ValueConverter converts the values.
 */
package de.dfki.util.xmlrpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public final class XmlRpc
{
	private XmlRpc()
	{
	}

	/**
	 * Gives a proxy implementing iface; calling method m on it calls handlerName + "." + m's name at
	 * http://host:port/xmlrpc. A fault of the server is thrown as an Exception with the server's message.
	 */
	public static Object createClient(Class<?> iface, String handlerName, String host, int port)
	{
		final XmlRpcClient client;
		try
		{
			client = new XmlRpcClient(new URL("http", host, port, "/xmlrpc"));
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException(e);
		}
		InvocationHandler handler = (proxy, method, args) -> invoke(client, handlerName, proxy, method, args);
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, handler);
	}

	private static Object invoke(XmlRpcClient client, String handlerName, Object proxy, Method method, Object[] args) throws Exception
	{
		if (method.getDeclaringClass() == Object.class)
		{
			switch (method.getName())
			{
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "XML-RPC client of " + handlerName + " at " + client.getURL();
			}
		}
		Vector<Object> params = new Vector<Object>();
		Type[] types = method.getGenericParameterTypes();
		for (int i = 0; i < types.length; i++)
		{
			params.add(ValueConverter.toXmlRpc(args[i], types[i]));
		}
		Object result;
		try
		{
			result = client.execute(handlerName + "." + method.getName(), params);
		}
		catch (XmlRpcException e)
		{
			result = e;
		}
		if (result instanceof XmlRpcException)
		{
			throw new Exception(((XmlRpcException) result).getMessage());
		}
		return ValueConverter.fromXmlRpc(result, method.getGenericReturnType());
	}
}
