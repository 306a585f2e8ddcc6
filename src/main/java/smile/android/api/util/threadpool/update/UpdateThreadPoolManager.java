package smile.android.api.util.threadpool.update;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that the list adapters (contacts, sessions, calls, chat) build their rows' data
 * on, apart from the shared pool so that list updates never wait behind other work.
 */
public class UpdateThreadPoolManager {

	private final static int CORE_POOL_SIZE = 2;

	private static UpdateThreadPoolManager sInstance = null;

	/**
	 * Two threads and an unbounded queue: tasks beyond two wait in FIFO order and are never
	 * rejected.
	 */
	private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
			1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private UpdateThreadPoolManager() {
	}

	public synchronized static UpdateThreadPoolManager getInstance() {
		if (sInstance == null) {
			sInstance = new UpdateThreadPoolManager();
		}
		return sInstance;
	}

	public void execute(Runnable runnable) {
		mThreadPool.execute(runnable);
	}

}
