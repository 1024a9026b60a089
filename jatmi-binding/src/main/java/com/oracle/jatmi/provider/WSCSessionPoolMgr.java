/*
 * Drives periodic work for reference binding providers from one timer: each tick raises a counter
 * and offers it to the registered providers in insertion order. The lock is shared by add/remove
 * callers and the timer thread.
 */
package com.oracle.jatmi.provider;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class WSCSessionPoolMgr extends TimerTask {

	// Typical Singleton Implementation
	private static final WSCSessionPoolMgr singleton = new WSCSessionPoolMgr();

	public static WSCSessionPoolMgr getInstance() {
		return (singleton);
	}

	protected ArrayList<AtmiReferenceBindingProvider> list = null;
	protected java.util.Timer myTimeService = null;

	protected long tickSinceEpoch = 0;
	protected ReentrantLock lock = new ReentrantLock();

	private WSCSessionPoolMgr() {
		super();

		list = new ArrayList<AtmiReferenceBindingProvider>();
		// Daemon timer, so it does not keep the JVM alive; the first run is after 100 ms, then one
		// run every 1000 ms.
		myTimeService = new java.util.Timer(true);
		myTimeService.scheduleAtFixedRate(this, 100, 1000);
	}

	public void addReference(AtmiReferenceBindingProvider arbp) {
		lock.lock();
		try {
			list.add(arbp);
		} finally {
			lock.unlock();
		}
	}

	public void removeReference(AtmiReferenceBindingProvider arbp) {
		lock.lock();
		try {
			list.remove(arbp);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void run() {
		int count = 0;
		
		tickSinceEpoch++;

		// Skip this tick if the list is being modified; stop after two providers did work
		if (lock.tryLock()) {
			for (int i = 0; i < list.size(); i++) {
				AtmiReferenceBindingProvider arbp = list.get(i);
				// Providers A, B, C, D, where A and C return true: count reaches 2 at C, so D is
				// skipped on this tick.
				if (arbp.processTimer(tickSinceEpoch)&&(++count>=2))
					break;
			}

			lock.unlock();
		} 
	}

}
