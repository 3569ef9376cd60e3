package com.syrorio.jbroker.api.transaction;

import java.util.EmptyStackException;

/**
 * Thread context registry.  This allows subsystems that need to propagate
 * thread specific information to asscociate data with a thread as a thread
 * specific context.  This information is then retrieved from the context
 * when and as needed it to be sent on an IIOP request.
 * @see TransactionService
 */
public interface ThreadContext {

	/**
	 * Pushes a new context onto the top of thread's context stack.  The
	 * context will be associated with the current thread. 
	 * @param context
	 * A new context to be associated with the current thread.
	 */
	void pushContext(Object context);

	/**
	 * Removes the context at the top of the thread's context stack and
	 * returns a reference to it.  This should always be balanced with
	 * a call to pushContext.
	 */
	Object popContext() throws EmptyStackException;

	/**
	 * Get the current context for the current thread.
	 * @return The current context referenced by the current thread.
	 */
	Object getContext();

	/**
	 * Get the current context for the specified thread.
	 * @param currentThread 
	 * The thread for which the current context is requested.
	 * @return The current context referenced by the specified thread.
	 */
	Object getContext(Thread currentThread);
}
