/*
 * Part of the replacement (stand-in) for the outside classes de.dfki.util.xmlrpc.XmlRpc and
 * de.dfki.util.xmlrpc.server.XmlRpcHandlerFactory, written for this project. It converts Java
 * values to the values Apache XML-RPC 2 can send and back; java.beans.Introspector does the bean part.
 */
package de.dfki.util.xmlrpc;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * XML-RPC 2 has no null and no long. String, Integer, Double, Boolean, byte[] and Date travel as
 * they are; arrays and collections travel as Vector, beans as Hashtable. A null value
 * travels as an empty Vector (collections, arrays), an empty Hashtable (beans) or "" (others).
 */
public final class ValueConverter
{
	private ValueConverter()
	{
	}

	/** Converts a Java value of the given declared type to an XML-RPC value. */
	public static Object toXmlRpc(Object value, Type type)
	{
		if (value == null)
		{
			Class<?> raw = rawClass(type);
			if (Collection.class.isAssignableFrom(raw) || raw.isArray() && raw != byte[].class)
			{
				return new Vector<Object>();
			}
			if (!isSimple(raw))
			{
				return new Hashtable<String, Object>();
			}
			return "";
		}
		if (isSimple(value.getClass()))
		{
			return value;
		}
		if (value.getClass().isArray())
		{
			Vector<Object> vector = new Vector<Object>();
			for (int i = 0; i < Array.getLength(value); i++)
			{
				vector.add(toXmlRpc(Array.get(value, i), value.getClass().getComponentType()));
			}
			return vector;
		}
		if (value instanceof Collection)
		{
			Vector<Object> vector = new Vector<Object>();
			for (Object element : (Collection<?>) value)
			{
				vector.add(toXmlRpc(element, typeArgument(type, 0)));
			}
			return vector;
		}
		return beanToTable(value);
	}

	private static Hashtable<String, Object> beanToTable(Object value)
	{
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		try
		{
			for (PropertyDescriptor property : properties(value.getClass()))
			{
				Method getter = property.getReadMethod();
				Object propertyValue = getter == null ? null : getter.invoke(value);
				if (propertyValue != null)
				{
					table.put(property.getName(), toXmlRpc(propertyValue, getter.getGenericReturnType()));
				}
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("cannot read bean " + value.getClass().getName(), e);
		}
		return table;
	}

	/**
	 * Converts an XML-RPC value to the given Java type. Throws IllegalArgumentException if the
	 * value does not fit the type.
	 */
	public static Object fromXmlRpc(Object value, Type type)
	{
		Class<?> raw = rawClass(type);
		if (raw == void.class || value == null)
		{
			return null;
		}
		if (raw.isPrimitive())
		{
			if (MethodType.methodType(raw).wrap().returnType().isInstance(value))
			{
				return value;
			}
		}
		else if (raw == Object.class)
		{
			return value;
		}
		else if (value instanceof Collection && raw.isArray() && raw != byte[].class)
		{
			Type componentType = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
			Collection<?> vector = (Collection<?>) value;
			Object array = Array.newInstance(raw.getComponentType(), vector.size());
			int i = 0;
			for (Object element : vector)
			{
				Array.set(array, i++, fromXmlRpc(element, componentType));
			}
			return array;
		}
		else if (value instanceof Collection && Collection.class.isAssignableFrom(raw))
		{
			Collection<Object> collection = newCollection(raw);
			for (Object element : (Collection<?>) value)
			{
				collection.add(fromXmlRpc(element, typeArgument(type, 0)));
			}
			return collection;
		}
		else if (value instanceof Map && !isSimple(raw) && !Collection.class.isAssignableFrom(raw))
		{
			return tableToBean((Map<?, ?>) value, raw);
		}
		else if (raw.isInstance(value))
		{
			return value;
		}
		else if ("".equals(value) && !raw.isArray())
		{
			// "" is how a null value of a type other than String travels
			return null;
		}
		throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getTypeName());
	}

	private static Object tableToBean(Map<?, ?> table, Class<?> beanClass)
	{
		Object bean = newInstance(beanClass);
		for (PropertyDescriptor property : properties(beanClass))
		{
			Method setter = property.getWriteMethod();
			if (setter != null && table.containsKey(property.getName()))
			{
				try
				{
					setter.invoke(bean, fromXmlRpc(table.get(property.getName()), setter.getGenericParameterTypes()[0]));
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalArgumentException("cannot set " + property.getName() + " of " + beanClass.getName(), e);
				}
			}
		}
		return bean;
	}

	/** Gives the class of a (generic) type. */
	public static Class<?> rawClass(Type type)
	{
		if (type instanceof Class)
		{
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType)
		{
			return rawClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType)
		{
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		if (type instanceof WildcardType)
		{
			return rawClass(((WildcardType) type).getUpperBounds()[0]);
		}
		if (type instanceof TypeVariable)
		{
			return rawClass(((TypeVariable<?>) type).getBounds()[0]);
		}
		return Object.class;
	}

	private static Type typeArgument(Type type, int index)
	{
		if (type instanceof ParameterizedType)
		{
			Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
			if (index < arguments.length)
			{
				return arguments[index];
			}
		}
		return Object.class;
	}

	private static boolean isSimple(Class<?> c)
	{
		// not a bean: sent as it is (XML-RPC 2 itself refuses the types it does not know, like Long)
		return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class || c.isEnum() || c == byte[].class || Date.class.isAssignableFrom(c) || c == Object.class;
	}

	private static PropertyDescriptor[] properties(Class<?> c)
	{
		try
		{
			BeanInfo info = Introspector.getBeanInfo(c, Object.class);
			return info.getPropertyDescriptors();
		}
		catch (IntrospectionException e)
		{
			throw new IllegalArgumentException("cannot inspect " + c.getName(), e);
		}
	}

	private static Collection<Object> newCollection(Class<?> raw)
	{
		if (!Modifier.isAbstract(raw.getModifiers()))
		{
			return newInstance(raw);
		}
		if (Set.class.isAssignableFrom(raw))
		{
			return new LinkedHashSet<Object>();
		}
		return new ArrayList<Object>();
	}

	@SuppressWarnings("unchecked")
	private static <T> T newInstance(Class<?> c)
	{
		try
		{
			return (T) c.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("cannot create " + c.getName(), e);
		}
	}
}
