package smile.android.api.util.threadpool.avatarimages;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Loads the avatars of contact and session views on a small pool of threads: each view gets an
 * AvatarImageRunnable, which finds the picture in the cache or in the avatar file and reports
 * back through handleState; a ready picture is shown on the UI thread.
 */
public class AvatarImagesPoolLoader {

	/** States reported by AvatarImageRunnable. */
	static final int STATE_NONE = 0;
	static final int STATE_READY = 2;
	static final int STATE_NO_FILE = 3;

	private final static int CORE_POOL_SIZE = 2;
	private final static int KEEP_ALIVE_TIME = 1;

	private static final AvatarImagesPoolLoader sInstance = new AvatarImagesPoolLoader();

	/**
	 * Unbounded queue, so the pool keeps its two threads and never rejects a task.
	 */
	private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
			KEEP_ALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/** The queued or running work of each task, so that a removed task can leave the queue. */
	private final Map<AvatarImageRunnable, Runnable> mTasks = new ConcurrentHashMap<>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private AvatarImagesPoolLoader() {
	}

	/**
	 * Queues the loading of the view's avatar and returns its task.
	 */
	public static AvatarImageRunnable startDownload(AvatarImageViewStub imageView) {
		AvatarImageRunnable task = new AvatarImageRunnable();
		task.initializeDownloaderTask(imageView, sInstance);
		Runnable work = task.getAvatarDownloadRunnable();
		sInstance.mTasks.put(task, work);
		sInstance.mThreadPool.execute(work);
		return task;
	}

	/**
	 * Takes the task out of the queue, or interrupts it while it runs, and lets go of its view.
	 * A null task is ignored.
	 */
	public static void removeDownload(AvatarImageRunnable task) {
		if (task == null)
			return;
		Runnable work = sInstance.mTasks.remove(task);
		if (work != null)
			sInstance.mThreadPool.remove(work);
		synchronized (sInstance) {
			Thread thread = task.getCurrentThread();
			// A task that removes itself when done is not interrupted.
			if (thread != null && thread != Thread.currentThread())
				thread.interrupt();
		}
		task.recycle();
	}

	/**
	 * A ready picture is shown by its view on the UI thread; when the avatar file is missing it is
	 * asked for from the server, and the view is redrawn when it arrives.
	 */
	public void handleState(AvatarImageRunnable task, int state) {
		switch (state) {
			case STATE_READY:
				AvatarImageViewStub view = task.getMyImageView();
				if (view != null)
					mHandler.post(view::setBitmap);
				break;
			case STATE_NO_FILE:
				requestAvatar(task.getMyImageView() == null ? null : task.getMyImageView().getObjectInfo());
				break;
			default:
				break;
		}
	}

	/**
	 * Asks the server for the avatar of a contact, or of a session and, when it has one party,
	 * of that party.
	 */
	private void requestAvatar(Object objectInfo) {
		ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
		if (cc == null)
			return;
		if (objectInfo instanceof ContactInfo) {
			cc.loadAvatar((ContactInfo) objectInfo);
		} else if (objectInfo instanceof SessionInfo) {
			SessionInfo sessionInfo = (SessionInfo) objectInfo;
			if (sessionInfo.hasAvatar())
				cc.loadAvatar(sessionInfo);
			if (sessionInfo.getParties().size() == 1 && sessionInfo.getParties().get(0).hasAvatar())
				cc.loadAvatar(sessionInfo.getParties().get(0));
		}
	}
}
