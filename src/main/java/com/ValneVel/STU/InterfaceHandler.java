/*
 * A daemon reader thread, started by the constructor, blocks on the InterfaceQueue for inbound
 * reports. For each report it posts a dispatch onto the AWT event thread, which calls onReport on
 * a snapshot of the registered handlers. An STUException from the queue ends the loop and is
 * delivered the same way. stop clears the handlers, sets the queue predicate and wakes the waiting
 * reader.
 */
package com.ValneVel.STU;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InterfaceHandler implements Runnable
{
	private final InterfaceQueue interfaceQueue;
	private Thread readerThread;

    //
    // InterfaceDispatch
    //
    // This handles the callbacks onto InterfaceHandlers
    //

    private static final class InterfaceDispatch implements Runnable
    {
	    private final IInterfaceHandler[] handlers;
	    private final Report report;
	    /**
	     * The handlers are copied into an array, so later add or remove calls do not change who
	     * receives this report.
	     */
	    InterfaceDispatch(final List<IInterfaceHandler> vector, final byte[] data) { handlers = vector.toArray(new IInterfaceHandler[0]); report = new Report(data); }
	    InterfaceDispatch(final List<IInterfaceHandler> vector, final STUException e) { handlers = vector.toArray(new IInterfaceHandler[0]); report = new Report(e); }
	    public final void run()
	    {
		    // Exceptions from each handler are swallowed, so one failing handler does not stop the
		    // rest.
		    if (handlers != null) for (IInterfaceHandler handler : handlers) { try { handler.onReport(report); } catch (Throwable e) { } }
	    }
    }


    //
    // InterfaceHandler
    //
    // This thread waits for inbound reports on the queue and dispatches them to InterfaceHandlers
    //

    @Override public final void run()
    {
	    byte[] data;
	    try {
			// A null report from the queue ends the loop, and reports that arrive while no handler
			// is registered are dropped.
			while ((data = interfaceQueue.wait_getReport_predicate()) != null) {
				if (!handlers.isEmpty()) EventQueue.invokeLater(new InterfaceDispatch(handlers, data)); }
	    } catch (STUException e) { if (!handlers.isEmpty()) EventQueue.invokeLater(new InterfaceDispatch(handlers, e)); }
	    // This is reached both when the loop ends on null and after an exception has been
	    // dispatched.
	    readerThread = null;
    }

    /**
     * A copy-on-write list lets other threads add or remove handlers while the reader thread reads
     * the list.
     */
    private final List<IInterfaceHandler> handlers = new CopyOnWriteArrayList<IInterfaceHandler>();

 
    public InterfaceHandler(final InterfaceQueue interfaceQueue)
    {
    	this.interfaceQueue = interfaceQueue;

        // start the reader thread
        readerThread = new Thread(this, InterfaceHandler.class.getSimpleName() + "." + "readerThread");
    	// As a daemon, the reader thread does not keep the JVM alive.
    	readerThread.setDaemon(true);
    	readerThread.start();
    }
    protected void stop() throws Throwable
    {
    	try
    	{
    		// Clearing first means reports read after this point fail the isEmpty check and are
    		// not dispatched.
    		handlers.clear();
			interfaceQueue.set_predicate(true);
			interfaceQueue.notifyAll_getReport();
    	}
    	finally { super.finalize(); }
    }

    public final void addInterfaceHandler(final IInterfaceHandler handler) { handlers.add(handler); }
    public final void removeInterfaceHandler(final IInterfaceHandler handler) { handlers.remove(handler); }

}
