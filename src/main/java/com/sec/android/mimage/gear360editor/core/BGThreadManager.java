/*
 * Runs heavy work on two background workers. The first is a dedicated thread that drains a queue
 * of Runnables. It starts locked, so queued jobs wait until releaseOriginal is called. The second
 * is created on the first preview request. It passes each queued int pixel array to the app
 * manager's file handler and gives the returned handle to a callback. Each worker sleeps on its
 * own monitor object and is woken by a new job, a release or a close. onDestroy closes both
 * workers: each close sets an exit flag, clears that worker's queue and wakes it so its loop can
 * end.
 */
package com.sec.android.mimage.gear360editor.core;

import android.app.Activity;
import android.util.Log;

import com.sec.android.mimage.gear360editor.util.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Used to process heavy operations in background
 */
public class BGThreadManager {
	private AppManager mAppManager;
	private OriginalThreadManager mOriginal;
	private HistoryThreadManager mHistory;
	private static final String TAG = "PE360_BGThreadManager";

	public BGThreadManager(AppManager appManager) {
		
		mAppManager = appManager;
		mOriginal = new OriginalThreadManager(this);
		// Locking at once means jobs from addOriginalJob only queue up until releaseOriginal
		// clears the flag and wakes the worker.
		mOriginal.lock();
	}

	public void addOriginalJob(Runnable r) {
		mOriginal.addJob(r, null);
	}

	/**
	 * The history worker is built on the first call only, and later calls reuse the same worker
	 * and queue.
	 */
	public void addHistoryPreview(int[] preData, HistoryJobCallback callback) {
		
		if (mHistory == null) {
			mHistory = new HistoryThreadManager();
		}
		mHistory.addPreview(preData, callback);
	}

	/**
	 * Returns false without a worker; otherwise true while jobs are queued or the worker thread is
	 * in any state other than WAITING.
	 */
	public boolean isOriginalRunning() {
		return (mOriginal == null ? false : !mOriginal.isJobsDone());
	}

	public void onDestroy() {
		
		if (mOriginal != null) {
			mOriginal.close();
		}
		if (mHistory != null) {
			mHistory.close();
		}
	}
	
	/**
	 * The context is cast to Activity, so a context of any other type makes this throw
	 * ClassCastException.
	 */
	public void runOnUiThread(Runnable r) {
		((Activity) mAppManager.getContext()).runOnUiThread(r);
	}

	public void releaseOriginal() {
		if (mOriginal != null) {
			mOriginal.release();
		} else {
			Log.i(TAG, "could not release original..");
		}
	}

	public static class OriginalThreadManager {
		public interface JobDoneCallBack {
			public void onJobDone();
			public void onJobFailed();
		}

		public static class OriginalJob {
			JobDoneCallBack callback;
			Runnable job;

			public OriginalJob(Runnable r, JobDoneCallBack callback) {
				job = r;
				this.callback = callback;
			}
		}

		/**
		 * Set by the worker itself once it starts running, so it is null until then and again
		 * after close.
		 */
		private Thread thread;
		private boolean exit = false;
		private boolean sLocked = false;
		private Object obj;
		private BGThreadManager mInstance;
		private LinkedBlockingQueue<OriginalJob> sJobQueue;
		/**
		 * Stamped just before and just after each job runs, so it tracks when the worker last
		 * started or finished work.
		 */
		public long sOriginalTime = System.currentTimeMillis();

		public OriginalThreadManager(BGThreadManager instance) {
			exit = false;
			mInstance = instance;
			obj = new Object();
			sJobQueue = new LinkedBlockingQueue<OriginalJob>();
			(new Thread(new JobThread())).start();
		}

		public void lock() {
			Log.i(TAG, "OriginalThreadMananger::locked: " + hashCode());
			sLocked = true;
		}

		/**
		 * The flag is cleared before the notify, so the woken worker's recheck sees it unlocked
		 * and starts polling.
		 */
		public void release() {
			Log.i(TAG, "OriginalThreadMananger::released");
			sLocked = false;
			synchronized (obj) {
				obj.notify();
			}
		}

		public boolean isOriginalThread() {
			return Thread.currentThread() == this.thread;
		}

		public void close() {
			Log.i(TAG, "Closing Original Thread Manager...");
			// exit is set before the notify so the woken worker leaves its loop instead of waiting
			// again; nulling thread also lets isJobsDone report true once the queue is empty.
			exit = true;
			sJobQueue.clear();
			sLocked = false;
			thread = null;
			synchronized (obj) {
				obj.notify();
			}
			mInstance = null;
		}

		/**
		 * The job being run counts as one: two queued jobs while a third runs gives 3.
		 */
		public int getQueuedCount() {
			return isJobsDone() ? 0 : sJobQueue.size() + 1;
		}

		public boolean isJobsDone() {
			return sJobQueue.size() == 0
					&& (thread == null || (thread.getState() == Thread.State.WAITING));
		}

		/**
		 * A job added from the worker thread runs inline at once rather than behind the current
		 * job; on that path the callback is never called.
		 */
		public void addJob(Runnable r, JobDoneCallBack callback) {
			if(Thread.currentThread() == this.thread){
				r.run();
			} else {
				Utils.log("Adding Job.. " + r);
				if(this.sJobQueue == null){
					Utils.log("sJobQueue is null.. " + r);
				} else {
					synchronized (obj) {
						// Adding and notifying under obj pairs with the worker's recheck under the
						// same monitor, so the job cannot slip in between that check and wait.
						sJobQueue.add(new OriginalJob(r, callback));
						obj.notify();
						Log.i(TAG, "job added notified..");
					}
				}
			}
		}

		private class JobThread implements Runnable {
			@Override
			public void run() {
				Log.i(TAG, "Original Thread: " + Thread.currentThread().getName());
				
				thread = Thread.currentThread();
				// Kept here because close() clears mInstance while a job may be on its way to the lock.
				final BGThreadManager instance = mInstance;
				while (!exit) {
					OriginalJob currJob = null;
					// Jobs are taken only while unlocked; while locked they stay queued and the
					// branch below makes the worker wait.
					if (!sLocked && (currJob = sJobQueue.poll()) != null) {
						Utils.log("OriginalThreadManager::Doing Job. "
								+ currJob.job);
						long time = System.currentTimeMillis();
						// Each job runs holding both the BGThreadManager monitor and the class
						// monitor, so other code synchronizing on either blocks until it ends; the
						// exit check inside drops a job dequeued just before close.
						synchronized (instance) {
							synchronized (OriginalThreadManager.class) {
								if (!exit) {
									sOriginalTime = System.currentTimeMillis();
									currJob.job.run();
									sOriginalTime = System.currentTimeMillis();
								} else {
									break;
								}
							}
						}
						// The callback runs after both monitors are released.
						if (currJob.callback != null) {
							currJob.callback.onJobDone();
						}

						Utils.log("OriginalThreadManager::Job done. "
								+ currJob.job);
					} else if (sLocked
							|| (currJob = sJobQueue.peek()) == null) {
						Utils.log("OriginalThreadManager:: waiting: Job Count: "
								+ sJobQueue.size());
						Log.i(TAG, "original going to wait....");
						synchronized (obj) {
							try {
								// The condition is checked again under obj. A job added, a
								// release or a close since the outer check would otherwise be missed, and the
								// worker would sleep with work pending.
								if(!exit && (sLocked || (currJob = sJobQueue.peek()) == null)){
									obj.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				Log.i(TAG, "end of original thread..");
			}
		}
	}

	public class HistoryThreadManager {
		public class HistoryJob {
			int[] data;
			HistoryJobCallback callback;

			public HistoryJob(int[] data, HistoryJobCallback callback) {
				this.data = data;
				this.callback = callback;
			}
		}

		private boolean exit = false;
		private boolean sLocked = false;
		private Object obj;

		private LinkedBlockingQueue<HistoryJob> sJobQueue;

		public HistoryThreadManager() {
			exit = false;
			obj = new Object();
			sJobQueue = new LinkedBlockingQueue<HistoryJob>();
			// One pool thread runs the loop; shutdown after execute refuses further tasks but lets
			// this one run until exit is set.
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(new JobThread());
			executor.shutdown();
		}

		public void lock() {
			Utils.log("HistoryThreadMananger::locked");
			sLocked = true;
		}

		public void release() {
			Utils.log("HistoryThreadMananger::released");
			sLocked = false;
			synchronized (obj) {
				obj.notify();
			}
		}

		public void close() {
			exit = true;
			if (this.sJobQueue != null) {
				this.sJobQueue.clear();
			}
			synchronized (obj) {
				obj.notify();
			}
		}

		/**
		 * Adding needs no lock here: the worker only waits after finding the queue empty under
		 * obj, and this notify wakes it.
		 */
		public void addPreview(int[] data, HistoryJobCallback callback) {
			if (sJobQueue != null) {
				sJobQueue.add(new HistoryJob(data, callback));
			}
			if (obj == null)
				obj = new Object();
			synchronized (obj) {
				obj.notify();
			}
		}

		private class JobThread implements Runnable {
			@Override
			public void run() {
				while (!exit) {
					HistoryJob currJob = null;
					if (!sLocked && (currJob = sJobQueue.poll()) != null) {
						Utils.log("HistoryThreadManager::Doing Job. "
								+ currJob);
						long time = System.currentTimeMillis();
						// writePreview's int result is what onJobDone receives as the handle.
						int handle = mAppManager.getFileHandler().writePreview(
								currJob.data);
						Utils.log("HistoryThreadManager::Job time: "
								+ (System.currentTimeMillis() - time) + " ms");
						if (currJob.callback != null) {
							currJob.callback.onJobDone(handle);
						}
						Utils.log("HistoryThreadManager::Job done. " + currJob);
					} else if (sLocked || sJobQueue.peek() == null) {
						Utils.log("HistoryThreadManager:: waiting: Job Count: "
								+ sJobQueue.size());
						// The worker waits only when the queue is empty, checked under obj, so a job added or a close during
						// the check is handled on the next pass.
						synchronized (obj) {
							if (sJobQueue.size() <= 0 && !exit)
								try {
									obj.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
					}
				}
			}
		}
	}

	public interface HistoryJobCallback {
		public void onJobStarted();

		public void onJobDone(int handle);
	}
}
