/*
 * Builds and holds the SQL text for a relational message store. The constructor adds an underscore
 * to a caller-supplied prefix and fills a fixed-size string array, indexed by the C_ statement
 * constants, with statements whose table names are that prefix plus the G_ names. Callers fetch a
 * statement with getSQL and bind its ? placeholders in the order the text lists them. A second
 * array of full table names is built from the stored prefix the first time nTables, getTableName
 * or getTableNames is called, and SQLDeleteStatements turns that list into drop statements.
 * Neither array is rebuilt once filled.
 */
package com.syrorio.jms.store.sql;

/**
 * Package-private and final, so only classes in this package can use it and it cannot be
 * subclassed.
 */
final class SQLStringHelper {

    // table names
    public final static String G_JMS_INFO				= "INFO";
    /**
     * Each G_ suffix is joined to the underscore-terminated prefix, so with prefix JMS the ACL
     * table is named JMS_ACL.
     */
    public final static String G_ACL					= "ACL";
    public final static String G_QUEUE					= "QUEUE";
    public final static String G_QUEUE_MSGS				= "QUEUE_MSGS";
    public final static String G_TOPIC					= "TOPIC";
    public final static String G_TOPIC_MSGS				= "TOPIC_MSGS";
    public final static String G_TOPIC_ACKS				= "TOPIC_ACKS";
    public final static String G_TOPIC_MULTI_ACKS		= "TOPIC_M_ACKS";
    public final static String G_SUBSCRIPTION			= "SUBSCRIPTION";
    public final static String G_SUBS_DETAIL			= "SUBS_DETAIL";
    public final static String G_DELIVERY_INFO			= "DELIVERY_INFO";
    public final static String G_PRINCIPALS				= "PRINCIPALS";
    public final static String G_MEMBERS				= "MEMBERS";
    public final static String G_PAGEOUT				= "PAGEOUT";
    public final static String G_XA						= "XA_PAD";
    public final static String G_QUEUE_CACHE			= "Q_CACHE";
    public final static String G_TOPIC_CACHE			= "T_CACHE";
    public final static String G_ROUTING				= "ROUTING";

    // table name constants
    public final static int C_JMS_INFO					= 0;
    /**
     * These C_ table constants index the _tables array built by setupTableNames; they run from 0
     * to 13 with no gaps.
     */
    public final static int C_ACL						= 1;
    public final static int C_QUEUE						= 2;
    public final static int C_QUEUE_MSGS				= 3;
    public final static int C_TOPIC						= 4;
    public final static int C_TOPIC_MSGS				= 5;
    public final static int C_TOPIC_ACKS				= 6;
    public final static int C_SUBSCRIPTION				= 7;
    public final static int C_PRINCIPALS				= 8;
    public final static int C_MEMBERS					= 9;
    public final static int C_XA						= 10;
    public final static int C_QUEUE_CACHE				= 11;
    public final static int C_TOPIC_CACHE				= 12;
    public final static int C_ROUTING					= 13;
    /**
     * Sizes the _tables array, so it must stay one more than the largest table index; adding a
     * table means a new index below this value and raising it.
     */
    private final static int C_MAXTABLE					= 14;

    // SQL statement constants
    public final static int C_prefix				   	=  0;
    // init() methods
    public final static int C_selectJMSKeyValue	   		=  1;
    /**
     * Statement indexes are grouped roughly in blocks of ten with gaps (for example 7, 8 and 72
     * have no statement), and getSQL returns null for any slot that initialize never fills.
     */
    public final static int C_insertJMSKeyValue	   		=  2;
    public final static int C_updateJMSKeyValue	   		=  3;
    /**
     * Maps to the same select text as C_selectJMSKeyValue, and C_updateUniqueID matches
     * C_updateJMSKeyValue, so both pairs read or write one VALUE by KEYNAME in the info table.
     */
    public final static int C_getNextUniqueID		   	=  4;
    public final static int C_updateUniqueID		   	=  5;
    public final static int C_initJMSInfo			   	=  6;
    /**
     * Counts the rows of the info table; a count of zero means the table exists but holds no
     * key/value rows.
     */
    public final static int C_checkExistStmt		   	=  9;

    // QueueDestinationData methods
    public final static int C_getAllQueueNames		   	=  10;
    public final static int C_getAllQueues			   	=  11;
    public final static int C_getQueue				   	=  12;
    public final static int C_createQueue			   	=  13;
    public final static int C_setQueueProperty		   	=  14;
    public final static int C_removeQueue			   	=  15;

    // MessageData methods
    public final static int C_insertQueueMsg		   	=  20;
    public final static int C_queueMsgExists		   	=  21;
    public final static int C_getAllQueueMsgs		   	=  22;
    public final static int C_getAllQueueMsgsWBody	   	=  23;
    public final static int C_getQueueMsg			   	=  24;
    public final static int C_getQueueMsgWBody		 	=  25;
    public final static int C_removeQueueMsgs	   	 	=  26;
    public final static int C_removeQueueMsgsSince    	=  27;
    public final static int C_removeAllQueueMsgs	  	=  28;
    public final static int C_cleanupQueueMsgs		  	=  29;

    // TopicDestinationData methods
    public final static int C_getAllTopicNames		  	=  30;
    public final static int C_getAllTopics			  	=  31;
    public final static int C_getTopic				  	=  32;
    public final static int C_createTopic			  	=  33;
    public final static int C_setTopicProperty		  	=  34;
    public final static int C_removeTopic			  	=  35;

    // MessageData methods
    public final static int C_insertTopicMsg		  	=  40;
    public final static int C_topicMsgExists		  	=  41;
    public final static int C_getTopicMsg			  	=  42;
    public final static int C_getTopicMsgWBody		  	=  43;
    public final static int C_getTopicMsgsSince			=  44;
    public final static int C_removeAllTopicMsgs		=  45;
    public final static int C_cleanupTopicMsgs			=  46;

    // AcknowledgeData methods
    public final static int C_bulkAckTopicMessages		=  50;
    public final static int C_bulkSetBaseTopicAck		=  51;
    public final static int C_getBulkAckTopicMessages	=  52;
    public final static int C_clearBulkAckTopicMessages	=  53;
    public final static int C_cleanupAckedTopicMessages	=  54;
    public final static int C_updateBulkTopicAcks		=  55;
    /**
     * These two indexes split the single delete at C_cleanupAckedTopicMessages into a select of
     * the lowest BASE followed by a delete that takes that value as a bound parameter.
     */
    public final static int C_cleanupAckedTopicMessages1=  56;
    public final static int C_cleanupAckedTopicMessages2=  57;

    // SubscriberData methods
    public final static int C_getSubscribers			=  60;
    public final static int C_getAllSubscribers			=  61;
    public final static int C_getConsumers				=  62;
    public final static int C_createSubscription		=  63;
    public final static int C_updateSubscription		=  64;
    public final static int C_removeSubscription		=  65;
    public final static int C_removeAllSubscription		=  66;
    public final static int C_getDurableConsumer		=  67;

    // PrincipalEntity methods
    public final static int C_getAllUsers				=  70;
    public final static int C_getAllGroups				=  71;

    public final static int C_addGroup					=  73;
    public final static int C_addUser					=  74;
    public final static int C_removePrincipal			=  75;
    public final static int C_updateDigest				=  76;

    // GroupsEntity methods
    public final static int C_addMember					=  80;
    public final static int C_removeMember				=  81;
    public final static int C_removeGroupMembership		=  82;
    public final static int C_removeUserMembership		=  83;
    public final static int C_getGroupMemberships		=  84;
    public final static int C_getGroupsForUser			=  85;

    // AccessControlEntity methods
    public final static int C_addAcl					=  90;
    public final static int C_removeAcl					=  91;
    public final static int C_updateAcl					=  92;
    public final static int C_getAllAcls				=  93;
    public final static int C_getAclWNum				=  94;
    public final static int C_getAcl					=  95;
    public final static int C_getAclNumber				=  96;
    public final static int C_getAclName				=  97;

    // Transactions
    public final static int C_insertQMsgsAndAcks		=  100;
    public final static int C_cleanQMsgsAndAcks			=  101;
    public final static int C_getQMsgsAndAcks			=  102;
    public final static int C_deleteQMsgsAndAcks		=  103;

    public final static int C_insertTMsgsAndAcks		=  105;
    public final static int C_cleanTMsgsAndAcks			=  106;
    public final static int C_getTMsgsAndAcks			=  107;
    public final static int C_deleteTMsgsAndAcks		=  108;

    public final static int C_prepareMsgsAndAcks		=  110;
    public final static int C_removeMsgsAndAcks			=  111;
    public final static int C_getMsgAndAck				=  112;
    public final static int C_getMsgsAndAcks			=  113;

	// Migration methods
    public final static int C_getQMsgsAndAcksMigrate	=  115;
    public final static int C_getTMsgsAndAcksMigrate	=  116;
    public final static int C_deleteTMsgsAndAcksMigrate	=  117;
    public final static int C_deleteQMsgsAndAcksMigrate	=  118;

    // Routing methods
    public final static int C_createRouting				=  120;
    public final static int C_updateRouting				=  121;
    public final static int C_getRouting				=  122;


    // keep this last!
    private final static int G_MAX						=  130;

    // put all the SQL strings here.  The constants are the array indexes
    private String[] _SQLStrings;
    /**
     * Stays null until the first table-name query, so a helper that only serves SQL text never
     * builds the name list.
     */
    private String[] _tables;

    /**
     * The underscore is added here, so initialize receives JMS_ for prefix JMS and the info table
     * becomes JMS_INFO; a null prefix becomes the text null_ through string concatenation.
     */
    public SQLStringHelper(String prefix) {
        initialize(prefix + "_");
    }

    // SQL statement routines
    public int nTables() {
        // Builds the names on first use; afterwards the same array is reused, so this returns
        // C_MAXTABLE, which is 14.
        if (_tables == null) {
            setupTableNames();
        }
        return _tables.length;
    }

    public String getSQL(int n) {
        // Plain array lookup: an index with no statement yields null, and a negative index or one
        // at or above G_MAX (130) throws ArrayIndexOutOfBoundsException.
        return _SQLStrings[n];
    }

    public String getTableName(int n) {
        if (_tables == null) {
            setupTableNames();
        }
        // n must be one of the C_ table constants, 0 to 13; any other value throws
        // ArrayIndexOutOfBoundsException.
        return _tables[n];
    }

    public String[] getTableNames() {
        if (_tables == null) {
            setupTableNames();
        }
        // Returns the internal array itself, so a caller that writes into it changes the names
        // seen by every later caller and by SQLDeleteStatements.
        return _tables;
    }

    private void setupTableNames() {
        // Reads the prefix from slot C_prefix of _SQLStrings, which the constructor fills before
        // any public method can run, so each entry matches the table name used inside the SQL
        // text.
        _tables =  new String[C_MAXTABLE];

        // Initialize tables name array with complete table names
        _tables[C_JMS_INFO]					= _SQLStrings[C_prefix]+G_JMS_INFO;
        _tables[C_ACL]						= _SQLStrings[C_prefix]+G_ACL;
        _tables[C_QUEUE]					= _SQLStrings[C_prefix]+G_QUEUE;
        _tables[C_QUEUE_MSGS]				= _SQLStrings[C_prefix]+G_QUEUE_MSGS;
        _tables[C_TOPIC]					= _SQLStrings[C_prefix]+G_TOPIC;
        _tables[C_TOPIC_MSGS]				= _SQLStrings[C_prefix]+G_TOPIC_MSGS;
        _tables[C_TOPIC_ACKS]				= _SQLStrings[C_prefix]+G_TOPIC_ACKS;
        _tables[C_SUBSCRIPTION]				= _SQLStrings[C_prefix]+G_SUBSCRIPTION;
        _tables[C_PRINCIPALS]				= _SQLStrings[C_prefix]+G_PRINCIPALS;
        _tables[C_MEMBERS]					= _SQLStrings[C_prefix]+G_MEMBERS;
        _tables[C_XA]						= _SQLStrings[C_prefix]+G_XA;
        _tables[C_QUEUE_CACHE]				= _SQLStrings[C_prefix]+G_QUEUE_CACHE;
        _tables[C_TOPIC_CACHE]				= _SQLStrings[C_prefix]+G_TOPIC_CACHE;
        _tables[C_ROUTING]					= _SQLStrings[C_prefix]+G_ROUTING;
    }

    /**
     * Builds every statement once; each table name is computed locally from the prefix and
     * concatenated into the statements of its group, so all statements for one table share the
     * same name.
     */
    private void initialize(String prefix) {
        String infoTable;

        infoTable = prefix + G_JMS_INFO;

        // Initialize the SQL statements
        _SQLStrings = new String[G_MAX];
        // Slot 0 holds the prefix itself rather than SQL, so getSQL(C_prefix) returns text such as
        // JMS_ and setupTableNames can rebuild the table names later.
        _SQLStrings[C_prefix]					= prefix;

        _SQLStrings[C_selectJMSKeyValue]		= "select VALUE from " + infoTable +
            " where KEYNAME=?";
        _SQLStrings[C_insertJMSKeyValue]		= "insert into " + infoTable +
            " (KEYNAME,VALUE) values (?,?)";
        // Binds VALUE first and KEYNAME second, the reverse of the key-first order in the insert
        // above, so callers must set parameter 1 to the new value.
        _SQLStrings[C_updateJMSKeyValue]		= "update " + infoTable +
            " set VALUE=? where KEYNAME=?";
        _SQLStrings[C_getNextUniqueID]			= "select VALUE from " + infoTable +
            " where KEYNAME=?";
        _SQLStrings[C_updateUniqueID]			= "update " + infoTable +
            " set VALUE=? where KEYNAME=?";
        _SQLStrings[C_initJMSInfo]				= "insert into " + infoTable +
            " (KEYNAME,VALUE) values (?,?)";
        // Has no parameters and returns one row with the row count of the info table.
        _SQLStrings[C_checkExistStmt]			= "select count(*) from " + infoTable;

        String queueTable;

        queueTable = prefix + G_QUEUE;

        // QueueDestinationData methods
        _SQLStrings[C_getAllQueueNames]			= "select NAME from " + queueTable;
        _SQLStrings[C_getAllQueues]				= "select DESTNUM,NAME,ACLID,PROPERTIES from " +
            queueTable;
        _SQLStrings[C_getQueue]					= "select DESTNUM,ACLID,PROPERTIES from " +
            queueTable + " where NAME=?";
        _SQLStrings[C_createQueue]				= "insert into " + queueTable +
            " (DESTNUM,NAME,ACLID,PROPERTIES) values (?,?,?,?)";
        // Parameters are ACLID, PROPERTIES, then DESTNUM, so the destination key is always the
        // last bound value.
        _SQLStrings[C_setQueueProperty]			= "update " + queueTable +
            " set ACLID=?,PROPERTIES=? where DESTNUM=?";
        _SQLStrings[C_removeQueue]				= "delete from " + queueTable +
            " where DESTNUM=?";

        String queueMsgsTable;

        queueMsgsTable = prefix + G_QUEUE_MSGS;

        // MessageData methods
        _SQLStrings[C_insertQueueMsg]			= "insert into " + queueMsgsTable +
            " (MSGNUM,PRIO,TSTAMP,EXPIRY,DELAY," +
            "PERSIST,DESTNUM,BODY) values (?,?,?,?,?,?,?,?)";
        // Selects only PRIO for one MSGNUM, so whether a row comes back tells the caller whether
        // the message is stored.
        _SQLStrings[C_queueMsgExists]			= "select PRIO from " + queueMsgsTable +
            " where MSGNUM=?";
        // Returns the header columns for every message of one destination; the WBody variant below
        // adds BODY as the eighth column in the same order.
        _SQLStrings[C_getAllQueueMsgs]			= "select MSGNUM,PRIO,TSTAMP,EXPIRY,DELAY," +
            "PERSIST,DESTNUM from " + queueMsgsTable +
            " where DESTNUM=?";
        _SQLStrings[C_getAllQueueMsgsWBody]		= "select MSGNUM,PRIO,TSTAMP,EXPIRY,DELAY," +
            "PERSIST,DESTNUM,BODY from " +
            queueMsgsTable + " where DESTNUM=?";
        _SQLStrings[C_getQueueMsg]				= "select PRIO,TSTAMP,EXPIRY,DELAY," +
            "PERSIST,DESTNUM from " + queueMsgsTable +
            " where MSGNUM=?";
        _SQLStrings[C_getQueueMsgWBody]			= "select PRIO,TSTAMP,EXPIRY,DELAY," +
            "PERSIST,DESTNUM,BODY from " +
            queueMsgsTable + " where MSGNUM=?";
        // The text ends after the column name with no operator or value, so the caller must append
        // the rest of the condition before the statement can run.
        _SQLStrings[C_removeQueueMsgs]			= "delete from " + queueMsgsTable +
            " where MSGNUM";
        // Deletes rows of one destination numbered strictly below the bound: with DESTNUM 3 and
        // bound 100, message 99 of destination 3 is removed, message 100 stays, and other
        // destinations are untouched.
        _SQLStrings[C_removeQueueMsgsSince]		= "delete from " + queueMsgsTable +
            " where DESTNUM=? and MSGNUM<?";
        _SQLStrings[C_removeAllQueueMsgs]		= "delete from " + queueMsgsTable +
            " where DESTNUM=?";
        // An EXPIRY of 0 is never matched, so such messages survive every cleanup; with the bound
        // 1000, a row expiring at 500 is deleted while rows at 0 or 2000 remain.
        _SQLStrings[C_cleanupQueueMsgs]			= "delete from " + queueMsgsTable +
            " where EXPIRY<>0 and EXPIRY<?";

        String topicTable;

        topicTable = prefix + G_TOPIC;

        // TopicDestinationData methods
        _SQLStrings[C_getAllTopicNames]			= "select NAME from " + topicTable;
        _SQLStrings[C_getAllTopics]				= "select DESTNUM,NAME,ACLID,PROPERTIES from " +
            topicTable;
        _SQLStrings[C_getTopic]					= "select DESTNUM,ACLID,PROPERTIES from " +
            topicTable + " where NAME=?";
        // Uses the same column list and parameter order as createQueue, only against the topic
        // table.
        _SQLStrings[C_createTopic]				= "insert into " + topicTable +
            " (DESTNUM,NAME,ACLID,PROPERTIES)" +
            " values (?,?,?,?)";
        _SQLStrings[C_setTopicProperty]			= "update " + topicTable +
            " set ACLID=?,PROPERTIES=? where" +
            " DESTNUM=?";
        _SQLStrings[C_removeTopic]				= "delete from " + topicTable +
            " where DESTNUM=?";

        String topicMsgsTable;

        topicMsgsTable = prefix + G_TOPIC_MSGS;

        // MessageData methods
        _SQLStrings[C_insertTopicMsg]			= "insert into " + topicMsgsTable +
            " (MSGNUM,PRIO,TSTAMP,EXPIRY,DELAY," +
            "PERSIST,DESTNUM,BODY) values (?,?,?,?,?,?,?,?)";
        _SQLStrings[C_topicMsgExists]			= "select PRIO from " + topicMsgsTable +
            " where MSGNUM=?";
        _SQLStrings[C_getTopicMsg]				= "select PRIO,TSTAMP,EXPIRY,DELAY,PERSIST,DESTNUM from " +
            topicMsgsTable + " where MSGNUM=?";
        _SQLStrings[C_getTopicMsgWBody]			= "select PRIO,TSTAMP,EXPIRY,DELAY,PERSIST,DESTNUM,BODY from " +
            topicMsgsTable + " where MSGNUM=?";
        // The lower bound is inclusive: with bound 100 the rows numbered 100 and above for that
        // destination are returned, unlike the strict below-bound test of C_removeQueueMsgsSince.
        _SQLStrings[C_getTopicMsgsSince]		= "select MSGNUM,PRIO,TSTAMP,EXPIRY,DELAY,PERSIST,BODY from " +
            topicMsgsTable + " where DESTNUM=? AND MSGNUM>=?";
        _SQLStrings[C_removeAllTopicMsgs]		= "delete from " + topicMsgsTable +
            " where DESTNUM=?";
        _SQLStrings[C_cleanupTopicMsgs]			= "delete from " + topicMsgsTable +
            " where EXPIRY<>0 and EXPIRY<?";

        String topicAcksTable;

        topicAcksTable = prefix + G_TOPIC_ACKS;

        // One row per CNUM holds a BASE number and a MSGIDS value; the statements below read,
        // replace, clear or update that row by CNUM.
        _SQLStrings[C_bulkAckTopicMessages]		= "insert into " + topicAcksTable +
            " (CNUM,BASE,MSGIDS) values (?,?,?)";

        // Like C_removeQueueMsgs, the text stops after CNUM, so the caller must append the
        // comparison that selects which rows get the new BASE.
        _SQLStrings[C_bulkSetBaseTopicAck]	    = "update " + topicAcksTable +
            " set BASE=? where CNUM";

        _SQLStrings[C_getBulkAckTopicMessages]	= "select BASE,MSGIDS from " + topicAcksTable +
            " where CNUM=?";

        _SQLStrings[C_clearBulkAckTopicMessages]= "delete from " + topicAcksTable +
            " where CNUM=?";

        _SQLStrings[C_updateBulkTopicAcks]	    = "update " + topicAcksTable +
            " set BASE=?,MSGIDS=? where CNUM=?";

        // Deletes topic messages numbered below the smallest BASE across all ack rows: with bases
        // 40 and 55, messages below 40 go. Under standard SQL, an empty ack table gives a NULL
        // minimum, the comparison is never true, and nothing is deleted.
        _SQLStrings[C_cleanupAckedTopicMessages]= "delete from " + topicMsgsTable +
            " where MSGNUM<(select " +
            "min(BASE) from " + topicAcksTable + ")";
        // Returns the smallest BASE as a single value, which the caller then binds into
        // C_cleanupAckedTopicMessages2 to run the same cleanup in two steps.
        _SQLStrings[C_cleanupAckedTopicMessages1]= "select " +
            "min(BASE) from " + topicAcksTable;

        _SQLStrings[C_cleanupAckedTopicMessages2]= "delete from " + topicMsgsTable +
            " where MSGNUM<?";

        String subscriptionTable;

        subscriptionTable = prefix + G_SUBSCRIPTION;

        // SubscriberData methods
        _SQLStrings[C_getSubscribers]			= "select CLIENTNUM from " + subscriptionTable +
            " where TOPICS=?";
        _SQLStrings[C_getAllSubscribers]		= "select CLIENTNUM from " + subscriptionTable;
        // Stops after CLIENTNUM with no condition, so the caller must append one before running
        // it.
        _SQLStrings[C_getConsumers]				= "select TOPICS,CLIENTNUM,CLIENTID," +
            "NAME,NOLOCAL,TRANS,SELECTOR from " +
            subscriptionTable + " where CLIENTNUM";
        _SQLStrings[C_getDurableConsumer]		= "select CLIENTNUM from " + subscriptionTable +
            " where CLIENTID=? and NAME=?";

        _SQLStrings[C_createSubscription]		= "insert into " + subscriptionTable +
            " (TOPICS,CLIENTNUM,CLIENTID,NAME," +
            "NOLOCAL,TRANS,SELECTOR) values (?,?,?,?,?,?,?)";
        // Seven parameters: the five new values first, then CLIENTID and NAME, which identify the
        // row to change.
        _SQLStrings[C_updateSubscription]		= "update " + subscriptionTable +
            " set TOPICS=?,CLIENTNUM=?,NOLOCAL=?," +
            "TRANS=?,SELECTOR=? where CLIENTID=? and NAME=?";
        _SQLStrings[C_removeSubscription]		= "delete from " + subscriptionTable +
            " where CLIENTID=? and NAME=?";
        _SQLStrings[C_removeAllSubscription]	= "delete from " + subscriptionTable +
            " where TOPICS=?";

        String principalsTable;

        principalsTable = prefix + G_PRINCIPALS;

        // PrincipalEntity methods
        _SQLStrings[C_getAllUsers]				= "select USERNUM,NAME,PROPS from " +
            principalsTable + " where ISUSER=?";
        // Uses the same ISUSER filter as C_getAllUsers; the bound flag value decides whether users
        // or groups come back, and only the user query also returns PROPS.
        _SQLStrings[C_getAllGroups]				= "select USERNUM,NAME from " +
            principalsTable + " where ISUSER=?";

        _SQLStrings[C_addGroup]					= "insert into " + principalsTable +
            " (USERNUM,NAME,ISUSER) " + "values (?,?,?)";
        _SQLStrings[C_addUser]					= "insert into " + principalsTable +
            " (USERNUM,NAME,ISUSER,PROPS) " + "values (?,?,?,?)";
        // Ends with the equals sign and no placeholder, so the caller must append the number as
        // literal text; the membership deletes, C_getGroupsForUser and C_removeAcl below follow
        // the same pattern.
        _SQLStrings[C_removePrincipal]			= "delete from " + principalsTable +
            " where USERNUM=";
        _SQLStrings[C_updateDigest]				= "update " + principalsTable +
            " set PROPS=? where USERNUM=?";

        String membersTable;

        membersTable = prefix + G_MEMBERS;

        // GroupsEntity methods
        _SQLStrings[C_addMember]				= "insert into " + membersTable +
            " (GROUPNUM,USERNUM) values (?,?)";
        // Removes a single membership and needs both numbers, unlike the two deletes that follow,
        // which clear every membership of one group or of one user.
        _SQLStrings[C_removeMember]				= "delete from " + membersTable +
            " where GROUPNUM=? and  USERNUM=?";
        _SQLStrings[C_removeGroupMembership]	= "delete from " + membersTable +
            " where GROUPNUM=";
        _SQLStrings[C_removeUserMembership]		= "delete from " + membersTable +
            " where USERNUM=";
        _SQLStrings[C_getGroupMemberships]		= "select GROUPNUM,USERNUM from " +
            membersTable;
        _SQLStrings[C_getGroupsForUser]			= "select GROUPNUM from " +
            membersTable + " where USERNUM=";

        String aclTable;

        aclTable = prefix + G_ACL;

        // AccessControlEntity methods
        _SQLStrings[C_addAcl]					= "insert into " + aclTable +
            " (ACLNUM,NAME,PROPS) values (?,?,?)";
        _SQLStrings[C_removeAcl]				= "delete from " + aclTable +
            " where ACLNUM=";
        _SQLStrings[C_updateAcl]				= "update " + aclTable +
            " set PROPS=? where ACLNUM=?";
        _SQLStrings[C_getAllAcls]				= "select ACLNUM,NAME,PROPS from " + aclTable;
        _SQLStrings[C_getAclWNum]				= "select PROPS from " + aclTable +
            " where ACLNUM=?";
        _SQLStrings[C_getAcl]					= "select PROPS from " + aclTable +
            " where NAME=?";
        _SQLStrings[C_getAclNumber]				= "select ACLNUM from " + aclTable +
            " where NAME=?";
        _SQLStrings[C_getAclName]				= "select NAME from " + aclTable +
            " where ACLNUM=?";

        String xaTable;
        // The XA pad table stores an XID and a DATA value under a NUM key; the four statements
        // below insert, delete and read those rows.
        xaTable = prefix + G_XA;

        // put methods into array constants
        _SQLStrings[C_prepareMsgsAndAcks]		= "insert into " + xaTable +
            " (NUM,XID,DATA) values (?,?,?)";
        _SQLStrings[C_removeMsgsAndAcks]		= "delete from " + xaTable +
            " where NUM=?";
        _SQLStrings[C_getMsgAndAck]				= "select DATA from " + xaTable +
            " where NUM=?";
        _SQLStrings[C_getMsgsAndAcks]			= "select NUM,XID from " + xaTable;

        String queueCacheTable;
        queueCacheTable = prefix + G_QUEUE_CACHE;

        // put methods into array constants
        _SQLStrings[C_insertQMsgsAndAcks]		= "insert into " + queueCacheTable +
            " (ID,MSGHI,DATA) values (?,?,?)";
        // Deletes cached rows whose MSGHI is below the bound, leaving rows at or above it.
        _SQLStrings[C_cleanQMsgsAndAcks]		= "delete from " + queueCacheTable +
            " where MSGHI<?";
        _SQLStrings[C_getQMsgsAndAcks]			= "select ID,DATA from " + queueCacheTable;
        // Like the other truncated statements, it stops after ID, so the caller must append the
        // condition naming which cached rows to delete.
        _SQLStrings[C_deleteQMsgsAndAcks]		= "delete from " + queueCacheTable +
            " where ID";

        String topicCacheTable;
        topicCacheTable = prefix + G_TOPIC_CACHE;

        // put methods into array constants
        _SQLStrings[C_insertTMsgsAndAcks]		= "insert into " + topicCacheTable +
            " (ID,MSGHI,DATA) values (?,?,?)";
        _SQLStrings[C_cleanTMsgsAndAcks]		= "delete from " + topicCacheTable +
            " where MSGHI<?";
        _SQLStrings[C_getTMsgsAndAcks]			= "select ID,DATA from " + topicCacheTable;
        _SQLStrings[C_deleteTMsgsAndAcks]		= "delete from " + topicCacheTable +
            " where ID";

        // put methods into array constants- FOR MIGRATION
        _SQLStrings[C_getTMsgsAndAcksMigrate]		= "select DATA from " + topicCacheTable;
        // The migration deletes carry no where clause, so each one empties its whole cache table.
        _SQLStrings[C_deleteTMsgsAndAcksMigrate]	= "delete from " + topicCacheTable;
        _SQLStrings[C_getQMsgsAndAcksMigrate]		= "select DATA from " + queueCacheTable;
        _SQLStrings[C_deleteQMsgsAndAcksMigrate]	= "delete from " + queueCacheTable;

        String routingTable;
        routingTable = prefix + G_ROUTING;

        // put methods into array constants
        _SQLStrings[C_createRouting]			= "insert into " + routingTable +
            " (NAME,DATA) values (?,?)";
        // Binds DATA first and NAME second, so the row key is the last parameter.
        _SQLStrings[C_updateRouting]			= "update " + routingTable +
            " set DATA=? WHERE NAME=?";
        _SQLStrings[C_getRouting]				= "select DATA from " + routingTable +
            " WHERE NAME=?";
    }

    // Builds "drop table" statements for all tables, in reverse table order.
    public String[] SQLDeleteStatements() {
        // Goes through getTableNames, so the name list is built first if no earlier call has done
        // so.
        String[] tables = getTableNames();
        String[] deleteStmts = new String[tables.length];

        int n = 0;
        // n counts up while i counts down: with 14 tables and prefix JMS_, element 0 is drop table
        // JMS_ROUTING and element 13 is drop table JMS_INFO.
        for (int i = tables.length - 1; i >= 0; i--) {
            deleteStmts[n++] = "drop table " + tables[i];
        }

        return deleteStmts;
    }

}
