/*
 * An image view that loads its picture on the main thread through a Handler. setImageBitmap(int,
 * int) records rid and size, builds a cache key and posts a message. The callback then either
 * shows a drawable given through setDrawable, or fetches a bitmap from the application's image
 * cache: getSvgBitmap when size is -1, svgBitmapSmallLogo otherwise. The same reload message is
 * posted on attach, when onDraw meets a recycled bitmap, and when drawing throws. Detaching clears
 * the image.
 */
package smile.android.api.util.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewStub;

public class MyImageView extends AvatarImageViewStub implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
	/**
	 * When non-null, the handler shows this drawable and ignores rid and size.
	 */
	private Drawable drawable;	
	private Handler mServiceHandler;
	
	/**
	 * -1 means nothing was requested, and the handler then returns without loading.
	 */
	private int rid = -1;
	private int size = -1;
	
	/**
	 * Cache key removed from the image cache when drawing fails, e.g. rid 42 with size 64 gives
	 * "42_64", and with size -1 gives "42_small".
	 */
	private String key = "";

	public MyImageView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setScaleType(ImageView.ScaleType.CENTER);
		setDrawingCacheEnabled(false);
		// The handler runs on the main looper, so loading and setting the image happen on the UI
		// thread whichever thread posts the message.
		mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
	}
	
	public void setDrawable(Drawable drawable){
		this.drawable = drawable;
	}
	
	public void setImageBitmap(int rid, int size){
		this.rid = rid;
		this.size = size;
		if(size != -1){
			StringBuilder sb = new StringBuilder();
			sb.append(this.rid);
			sb.append("_");
			sb.append(size);
			key = sb.toString();
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(this.rid);
			sb.append("_");
			sb.append("small");
			key = sb.toString();
		}
		if(mServiceHandler != null){
			// The callback reads the rid and size fields, not msg.arg1, so the values current when
			// the message is handled are the ones used.
			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = this.rid;
			mServiceHandler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) getDrawable()).getBitmap() != null && ((BitmapDrawable) getDrawable()).getBitmap().isRecycled()) {
				// a recycled bitmap cannot be drawn, ask for a reload instead
				if(mServiceHandler != null){
					Message msg = mServiceHandler.obtainMessage();
					msg.arg1 = rid;
					mServiceHandler.sendMessage(msg);
				}
				 return;
			} else {
				super.onDraw(canvas);
			}
		} catch (Exception e) {
			// Drops the cached bitmap under key and clears the view, then requests a reload so a
			// fresh bitmap is fetched.
			ClientSingleton.toLog(getClass().getSimpleName(), "Error on rind : "+key+ " mServiceHandler="+mServiceHandler);
			if(mServiceHandler != null){
				ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(key);
				setImageBitmap(null);
				Message msg = mServiceHandler.obtainMessage();
				msg.arg1 = rid;
				mServiceHandler.sendMessage(msg);
			}
			ClientSingleton.errorToLog(e);
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		// Detach cleared the image, so a reattached view asks for it again; every constructor sets
		// the handler through init.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = rid;
		mServiceHandler.sendMessage(msg);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		setImageBitmap(null);
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onScrollChanged() {
	}
	
	@Override
	public void onGlobalLayout() {
	}
	
	class RefreshHandlerCallback implements Handler.Callback{
		@Override
		public boolean handleMessage(Message msg) {
			if(drawable != null){
				setImageDrawable(drawable);
			} else {
				if(rid == -1)
					return true;
				// Size -1 loads the full bitmap, any other size the sized logo; exceptions are
				// swallowed and the view keeps its previous image.
				int localSize = size;
				switch (localSize) {
				case -1:
					try{ setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(rid)); }
					catch (Exception e) {}
					break;
				default:
					try{  setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(rid, size)); }
					catch (Exception e) {}
					break;
				}
			}
			// Returning true marks the message as handled.
			return true;
		}
	}
}
