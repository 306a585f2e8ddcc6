package smile.android.api.util.threadpool.eventexecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size thread pool for the connector's and the calls' events, apart from the shared one
 * 
 */
public class EventThreadPoolManager {

	private final static int CORE_POOL_SIZE = 2;
	private final static int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;
	private final static int KEEP_ALIVE_TIME = 1;
	private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	private static EventThreadPoolManager sInstance = null;

	private final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * The queue is unbounded, so the pool never grows past the two core threads and execute does
	 * not reject for lack of room. Extra tasks wait in FIFO order. The keep-alive time applies
	 * only to threads above the core count, so it has no effect here.
	 */
	private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mWorkQueue);

	// Private constructor
	private EventThreadPoolManager() {
	}

	/**
	 * Returns the singleton instance, creating it on first use
	 * 
	 * @return the shared manager
	 */
	public synchronized static EventThreadPoolManager getInstance() {
		// The method is static synchronized, so concurrent first calls still create only one
		// instance.
		if (sInstance == null) {
			sInstance = new EventThreadPoolManager();
		}
		return sInstance;
	}

	/**
	 * Executes a Runnable. If there are no threads available, it waits in the queue.
	 */
	public void execute(Runnable runnable) {
		mThreadPool.execute(runnable);
	}

}
