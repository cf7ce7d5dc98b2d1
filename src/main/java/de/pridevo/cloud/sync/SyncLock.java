package de.pridevo.cloud.sync;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SyncLock {
	@SuppressWarnings("unused")
	private static final String TAG = SyncLock.class.getName();

	/*
	 * Lock um darauf zu warten, dass alle Arbeiten erledigt sind 
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition workCondition = lock.newCondition();
	
	// Anzahl der offenen Requests
	private int requestCount = 0;
	
	// Wartende Exceptions
	private Queue<Exception> exceptions = new LinkedList<Exception>();
	
	public void addRequest() {
		lock.lock();
		try {
			requestCount++;
		} finally {
			lock.unlock();
		}
	}
	
	public void removeRequest() {
		lock.lock();
		try {
			// The count never goes below zero, so an extra remove cannot make later adds be
			// missed.
			if (requestCount > 0) {
				requestCount--;
			}
			if (requestCount <= 0) {
				// Wecke Warter
				workCondition.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Wakes waiters so the exception is rethrown without waiting for the remaining requests.
	 */
	public void addException(Exception e) {
		lock.lock();
		try {
			exceptions.add(e);
			
			// Wecke Warter
			workCondition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public void waitRequestsFinished() throws Exception {
		lock.lock();
		try {
			// Queued exceptions are thrown one per call, also those of requests that have all
			// finished before the wait began; only then does the wait return.
			while (requestCount > 0) {
				// Vorhandene Exception wird vorrangig weitergeworfen
				Exception e = exceptions.poll();
				if (e != null) {
					throw e;	
				}
				
				workCondition.await();
			}
			Exception e = exceptions.poll();
			if (e != null) {
				throw e;
			}
		} finally {
			lock.unlock();
		}
	}
}
