/*
 * Keeps a stack of transaction contexts for each thread in slot 5 of the ORB's thread-local
 * storage. The transaction service is given this helper, so it can push and pop contexts on the
 * current thread and peek at the current or another thread's top context.
 */
package com.syrorio.jbroker.transaction;

import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ThreadLocal;
import com.syrorio.jbroker.orb.ThreadLocalStack;

import java.util.EmptyStackException;

class ThreadContextImpl
  implements ThreadContext
{
  private ORB _orb;

  ThreadContextImpl(ORB orb)
  {
    _orb = orb;
  }

  // slot 5 of the ORB thread local holds the transaction context stack
  public void pushContext(Object context)
  {
    ThreadLocal threadLocal = _orb.getThreadLocal(null);
    // threadLocal should not be null
    ThreadLocalStack tls = (ThreadLocalStack)threadLocal.getObject(5);

    // The stack is created on a thread's first push, so pop and get on a thread that never pushed
    // find no stack.
    if (tls == null)
    {
      tls = new ThreadLocalStack();
      threadLocal.setObject(5, tls);
    }

    tls.push(context);
  }

  public Object popContext() throws EmptyStackException
  {
    ThreadLocal threadLocal = _orb.getThreadLocal(null);
    ThreadLocalStack tls = (ThreadLocalStack)threadLocal.getObject(5);

    // A missing stack and a null top element are both treated as empty.
    if ((tls == null) || (tls.peek() == null))
      throw new EmptyStackException();
    return (tls.pop());
  }

  public Object getContext()
  {
    return (getContext (Thread.currentThread()));
  }

  public Object getContext(Thread thread)
  {
    ThreadLocal threadLocal = _orb.getThreadLocal(thread, null);
    // threadLocal should not be null
    ThreadLocalStack tls = (ThreadLocalStack)threadLocal.getObject(5);

    // Returns the top without removing it, or null when that thread has no stack.
    return ((tls == null) ? null : tls.peek());
  }
}
