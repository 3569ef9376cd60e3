package com.syrorio.jms.store;

/**
 * Interface Transaction
 */

public interface Transaction {

    /**
     *  getId - unique transaction identifier
     **/
    long getId() throws StoreException ;

    /**
     *  getMessageStore - MessageStore
     **/
    MessageStore getMessageStore() throws StoreException ;
    
    /**
     *  commit method
     **/
    void commit() throws StoreException;

    /**
     *  rollback method
     **/
    void rollback() throws StoreException;
}
