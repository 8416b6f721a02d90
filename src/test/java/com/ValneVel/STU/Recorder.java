package com.ValneVel.STU;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A handler of any callback interface that records each call, for tests to wait on. */
public final class Recorder
{
	private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

	/** A handler whose calls are recorded; onDecrypt, if it has one, hands its block back as it is. */
	public <T> T handler(Class<T> type)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
			calls.add(new Object[] { method.getName(), args == null ? null : args[0] });
			return method.getName().equals("onDecrypt") ? args[0] : null;
		}));
	}

	/** The argument of the next call of that name, skipping others; null if none comes within the time. */
	public Object next(String name, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		for (Object[] call; (call = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
			if (call[0].equals(name)) return call[1];
		return null;
	}

	/** The names of the calls recorded so far, taken off. */
	public String drain()
	{
		StringBuilder names = new StringBuilder();
		for (Object[] call; (call = calls.poll()) != null; ) names.append(call[0]).append(' ');
		return names.toString().trim();
	}
}
