package smile.android.api.util.threadpool.eventexecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool of the screens' own background jobs (saving a profile and the like), apart
 * from the shared pool (util.threadpool.ThreadPoolManager) and from the event pool.
 */
public class ThreadPoolManager {

	private final static int CORE_POOL_SIZE = 2;

	private static ThreadPoolManager sInstance = null;

	/**
	 * Two threads and an unbounded queue: tasks beyond two wait in FIFO order and are never
	 * rejected.
	 */
	private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
			1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private ThreadPoolManager() {
	}

	public synchronized static ThreadPoolManager getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadPoolManager();
		}
		return sInstance;
	}

	public void execute(Runnable runnable) {
		mThreadPool.execute(runnable);
	}

}
