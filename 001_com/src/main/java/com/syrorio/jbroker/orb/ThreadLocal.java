package com.syrorio.jbroker.orb;

public final class ThreadLocal
{
  public static final int DEFAULT_SIZE = 11;

  public static final int ENDPOINT_INDEX = 0;
  public static final int REQUEST_INDEX = 1;
  public static final int POA_INDEX = 2;
  public static final int OBJECT_KEY_INDEX = 3;
  public static final int PRINCIPAL_INDEX = 4;
  /**
   * Shares slot 4 with PRINCIPAL_INDEX: principals and security contexts go on the same stack,
   * and readers look for entries of their own type.
   */
  public static final int SECCONTEXT_INDEX = 4;
  public static final int TXCONTEXT_INDEX = 5;
  public static final int CLASSLOADER_INDEX = 6;
  public static final int SESSIONID_INDEX = 7;
  public static final int POLICYMGR_INDEX = 8;
  public static final int CLUSTER_CTR_INDEX = 9;
  public static final int CONTEXT_INDEX = 10;

  /**
   * reset casts slots _LOW to _HIGH inclusive (2 to 5) to ThreadLocalStack. Any other type stored
   * there throws ClassCastException.
   */
  public static final int _LOW = 2;
  public static final int _HIGH = 5;

  private final int _maxKeys;
  private final Object[] _localData;

  public ThreadLocal()
  {
    this(DEFAULT_SIZE);
  }

  public ThreadLocal(int size)
  {
    _maxKeys = size;
    _localData = new Object[_maxKeys];
  }

  public void setObject(int index, Object obj)
  { 
    _localData[index] = obj;
  }

  public Object getObject(int index)
  { 
    return _localData[index];
  }

  /**
   * Reset this thread's stacks and data.
   *
   *
   */
  public void reset()
  {
    // Stacks are emptied in place. Other slots, apart from the policy manager, keep their values.
    for ( int i = _LOW; i <= _HIGH; i++ )
    {
      ThreadLocalStack stack = (ThreadLocalStack)getObject(i);
      if ( stack != null )
      {
        stack.reset();
      }
    }
    setObject(POLICYMGR_INDEX, null);
  }

  /**
   * Get the number of slots for this thread local implementation
   *
   * @return number of slots ( keys )
   */
  public int size()
  {
    return _maxKeys;
  }

}
