package com.syrorio.jms.core;

import com.syrorio.jms.util.KeylongHashMap;

import java.util.ArrayList;

import javax.jms.JMSException;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class JMQSessionAcks {
	protected Object[] _bulkAcks;
	protected int _numAcks;
	protected boolean _transacted;
	protected long _lastAckToServer = Long.MAX_VALUE;
	protected KeylongHashMap _ackList;
	protected ServerReceiveBox _receiveBox;

	private static final boolean _debug = false;

	/**
	 * Constructor - Used by client runtime.
	 *
	 * @param box server receive box
	 * @param transacted true if session is transacted
	 */
	public JMQSessionAcks(ServerReceiveBox box, boolean transacted) {
		_ackList = new KeylongHashMap(8);
		_receiveBox = box;
		_transacted = transacted;
	}

	/**
	 * Constructor - Used when reading from a stream;
	 * no table of acks is created.
	 */
	public JMQSessionAcks(Object[] acks) {
		_bulkAcks = acks;
	}

	/**
	 * Get the acknowledgements of all consumers of this session.
	 */
	public Object[] getBulkAcks() {
		if (_bulkAcks == null) {
			int nbActiveConsumers = 0;
			long[] consumerNumbers = _ackList.keys();
			ConsumerAcksImpl[] acksArray =
				new ConsumerAcksImpl[consumerNumbers.length];

			for (int i = 0; i < consumerNumbers.length; i++) {
				ConsumerAcksImpl acks = (ConsumerAcksImpl) _ackList
				    .get(consumerNumbers[i]);
				if (acks.hasAcks()) {
					acksArray[nbActiveConsumers++] = acks;
				}
			}

			// Translate the ConsumerAcks interface into an array
			// that we can write in bulk.
			_bulkAcks = new Object[nbActiveConsumers];
			for (int i = 0; i < nbActiveConsumers; i++) {
				long[] consumerMsgNums = new long[acksArray[i]._msgIndex + 1];
				consumerMsgNums[0] = acksArray[i]._consumer;

				for (int j = 0; j < acksArray[i]._msgIndex; j++)
					consumerMsgNums[j + 1] = acksArray[i]._msgNums[j];

				_bulkAcks[i] = consumerMsgNums;
				acksArray[i].reset();
			}

		}
		return _bulkAcks;
	}

	public int numberOfAcks() {
		if (_bulkAcks != null) {
			int sum = 0;
			for (int i = 0; i < _bulkAcks.length; i++)
				sum += (((long[]) _bulkAcks[i]).length - 1);
			return sum;
		}

		return _numAcks;
	}

	boolean hasPendingAcks() {
		if (_numAcks > 0)
			return true;
		else
			return false;
	}

	void doPendingAcks() throws JMSException {
		try {
			_receiveBox.bulkAcknowledgeSession(this);
		} catch (SystemException se) {
			throw JMQRemoteException.mapSystemException(se);
		} finally {
			// be sure to reset the acks
			_numAcks = 0;
			_lastAckToServer = System.currentTimeMillis();
		}
	}

	void incrementAcks() throws JMSException {
		_numAcks++;

		// find out if it is time to do the acks
		if (_transacted)
			return;

		if (_numAcks == 20 ||
		    System.currentTimeMillis() - _lastAckToServer > 1000) {
			doPendingAcks();
		}
	}

	public ConsumerAcks addFindAcknowledge(long consumerNumber) {
		ConsumerAcksImpl acks = (ConsumerAcksImpl) _ackList.get(consumerNumber);

		if (acks == null) {
			acks = (ConsumerAcksImpl) newAcknowledge(consumerNumber);
		}
		return acks;
	}

	/**
	 * Add a consumer acknowledgement to the session.
	 *
	 * @param consumerNumber
	 */
	public ConsumerAcks newAcknowledge(long consumerNumber) {
		ConsumerAcks acks = new ConsumerAcksImpl(consumerNumber);
		_ackList.put(consumerNumber, acks);
		return acks;
	}

	public void freeAcknowledge(ConsumerAcks acks) {
		_ackList.remove(acks.getConsumerNumber());
	}

	/**
	 * Clear the acknowledgement list for all consumers.
	 */
	public void clear() {
		long[] consumerNumbers = _ackList.keys();
		for (int i = 0; i < consumerNumbers.length; i++) {
			ConsumerAcks acks = (ConsumerAcks) _ackList
			    .get(consumerNumbers[i]);
			acks.reset();
		}
		_numAcks = 0;
	}

	/*
	 * Write all the session acknowledgement to the stream
	 */
	public void write(
	    OutputStream os
	) {

		// First, find non empty consumer acknowledgements
		int nbActiveConsumers = 0;
		long[] consumerNumbers = _ackList.keys();
		ConsumerAcksImpl[] acksArray =
			new ConsumerAcksImpl[consumerNumbers.length];

		for (int i = 0; i < consumerNumbers.length; i++) {
			ConsumerAcksImpl acks = (ConsumerAcksImpl) _ackList
			    .get(consumerNumbers[i]);
			if (acks.hasAcks()) {
				acksArray[nbActiveConsumers++] = acks;
			}
		}

		// Write the number of acknowledgements
		os.write_long(nbActiveConsumers);

		// Write each consumer acknowledgements
		for (int i = 0; i < nbActiveConsumers; i++)
			acksArray[i].write(os);

		_numAcks = 0;
	}

	/**
	 * Read all Session acknowledgements from the stream.
	 *
	 * @param is
	 */
	public static JMQSessionAcks read(InputStream is) {
		int nbActiveConsumers = is.read_long();
		if (nbActiveConsumers < 0) {
			throw new MARSHAL("invalid acknowledgement count");
		}
		ArrayList acks = new ArrayList(Math.min(nbActiveConsumers, 16));

		// Read the consumer acknowledgement from the stream and
		// translate it to used memory.
		for (int i = 0; i < nbActiveConsumers; i++) {
			int nbMsg = is.read_long();
			acks.add(readLongs(is, nbMsg));
		}
		return new JMQSessionAcks(acks.toArray());
	}

	private static long[] readLongs(InputStream is, int count) {
		if (count < 0) {
			throw new MARSHAL("invalid acknowledgement count");
		}
		long[] buf = new long[Math.min(count, 1024)];
		int done = 0;
		while (done < count) {
			if (done == buf.length) {
				long[] newArr = new long[(int) Math.min((long) count,
					(long) buf.length * 2)];
				System.arraycopy(buf, 0, newArr, 0, done);
				buf = newArr;
			}
			int chunk = Math.min(count - done, buf.length - done);
			is.read_longlong_array(buf, done, chunk);
			done += chunk;
		}
		return buf;
	}

	public static interface ConsumerAcks {
		public long getConsumerNumber();

		public void addAck(
		    long ack
		) throws JMSException;

		public void reset();

		public void doPendingAcks() throws JMSException;

	}

	class ConsumerAcksImpl implements ConsumerAcks {
		private long _consumer;

		private long[] _msgNums = new long[10];

		private int _msgIndex;

		ConsumerAcksImpl(
		    long consumerNumber
		) {
			_consumer = consumerNumber;
			_msgIndex = 0;
		}

		public long getConsumerNumber() {
			return _consumer;
		}

		public void addAck(
		    long ack
		) throws JMSException {
			// need to increase the array size
			if (_msgIndex == _msgNums.length) {
				long[] newArr = new long[_msgNums.length * 2];
				System.arraycopy(_msgNums, 0, newArr, 0, _msgNums.length);
				_msgNums = newArr;
			}

			_msgNums[_msgIndex++] = ack;

			incrementAcks();
		}

		public void doPendingAcks() throws JMSException {
			// send the acks to the server
			if (!_transacted) {
				if (!hasAcks())
					return;

				try {
					long[] bulkAcks = new long[_msgIndex];
					System.arraycopy(_msgNums, 0, bulkAcks, 0, bulkAcks.length);

					_receiveBox.bulkAcknowledge(_consumer, bulkAcks);
				} catch (SystemException se) {
					throw JMQRemoteException.mapSystemException(se);
				} finally {
					// be sure to reset the acks
					reset();
				}
			}
		}

		public void reset() {
			_msgIndex = 0;
		}

		boolean hasAcks() {
			if (_msgIndex > 0)
				return true;
			else
				return false;
		}

		void write(
		    OutputStream os
		) {
			os.write_long(_msgIndex + 1);
			os.write_longlong(_consumer);
			os.write_longlong_array(_msgNums, 0, _msgIndex);

			reset();
		}
	}
}
