package com.syrorio.jbroker.orb;

/**
 * key for the stub cache
 *
 * Uses classloader as well as repository Id for equality test
 */
final class StubCacheKey  
{
  final int _hashCode;
  final String _repositoryId;
  ClassLoader _classLoader;

  /**
   * Create a StubCacheKey
   *
   * @param theRepositoryId repository Id
   * @param theClassLoader classloader to associate with this key
   */
  StubCacheKey(String theRepositoryId, ClassLoader theClassLoader)
  {
    _repositoryId = theRepositoryId;
    // The hash uses only the repository id, so keys that differ only by class loader share a
    // bucket. A null id throws here.
    _hashCode = _repositoryId.hashCode();
    _classLoader = theClassLoader;
  }

  /**
   * Create a StubCacheKey
   * @param theRepositoryId repository Id
   * @param theClass This object's classloader can be used to 
   * string together objects of the same repository Id
   */
  StubCacheKey(String theRepositoryId, Class theClass) 
  {
    this(theRepositoryId, theClass.getClassLoader());
  }

  public int hashCode()  {
    return _hashCode;
  }

  public boolean equals(Object object) 
  {
    boolean returnVal = false;
    if (object instanceof StubCacheKey)
    {
      StubCacheKey test = (StubCacheKey)object;
      // Class loaders compare by identity. Two null loaders match.
      returnVal = (_repositoryId.equals(test._repositoryId) &&
                   _classLoader == test._classLoader);
    }
    return returnVal;
  }
}
