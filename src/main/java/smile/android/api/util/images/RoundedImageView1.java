/*
 * An image view that redraws its current BitmapDrawable in one of three shapes: a circle, a
 * rounded rectangle, or a plain centre-cropped fill. onDraw copies the drawable's bitmap and
 * dispatches on paint_mode to getCroppedBitmap, getRoundedBitmap or getCenterCrop, then draws the
 * result at the view's top-left. Those helpers share the scaledBitmap, output, canvas and rect
 * fields. output and canvas are reallocated only when the requested size changes, so each call
 * overwrites the previous result. The masked modes paint a shape first, then the picture with
 * SRC_IN, so only pixels inside the shape remain.
 */
package smile.android.api.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import smile.android.api.mainclasses.ClientSingleton;

public class RoundedImageView1 extends AppCompatImageView {
	/**
	 * Scratch bitmaps kept between draws; output is the image a helper returns and stays valid
	 * only until the next helper call.
	 */
	private Bitmap bitmap;
	private Bitmap roundBitmap;
	private Bitmap currentBitmap;
	private Bitmap scaledBitmap;
	private Bitmap output;
	private RectF rectF;
	private Rect rect;
	private Canvas canvas;
	private Paint paint;
	private PorterDuffXfermode porterDuff;
	
	/**
	 * Values for setPaintMode; any other value falls through to the centre-crop default in onDraw.
	 */
	public static final int NORMAL_BITMAP = 0;
	public static final int CIRCLE_BITMAP = 1;
	public static final int ROUNDED_BITMAP = 2;
	
	private int paint_mode = NORMAL_BITMAP;
	
	public static int SMALL_RADIUS = 10;
	public static int BIG_RADIUS = 17;
	
	/**
	 * In rounded mode this is the corner radius in dp, multiplied by density; in circle mode
	 * onDraw overwrites it with the view width.
	 */
	private int radius = SMALL_RADIUS; 
	/**
	 * Set only by setPaintMode, so it stays 0 until then, and rounded corners would get a radius
	 * of 0 px.
	 */
	private double density;
	/**
	 * When true, the next draw uses centre crop once and clears the flag.
	 */
	private boolean isStartBitmap = false;

	public RoundedImageView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public RoundedImageView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RoundedImageView1(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		// Reused by the masked helpers, which set it on a fresh Paint after the mask shape is
		// drawn.
		porterDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}
	
	public void setPaintMode(int paint_mode){
		this.paint_mode = paint_mode;
		density = ClientSingleton.getClassSingleton().getResources().getDisplayMetrics().density;
	}
	
	public void setRadius(int radius){
		this.radius = radius; 
	}
	
	@Override
	protected void onDraw(Canvas canvas2) {
		Drawable d = getDrawable();
		if(d == null){
			return;
		}
		// A view not yet laid out has no area to draw into, so drawing is skipped.
		if(getWidth() == 0 || getHeight() == 0){
			return;
		}
		try{
		// A mutable ARGB_8888 copy; a drawable that is not a BitmapDrawable throws
		// ClassCastException, which the empty catch swallows, so nothing is drawn.
		currentBitmap = ((BitmapDrawable) d).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		
		if(currentBitmap == null){
			return;
		} 
		if(isStartBitmap){
			isStartBitmap = false;
			bitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
			roundBitmap = getCenterCrop(getWidth(), getHeight(), bitmap);
			// super.onDraw is not called, so this bitmap replaces the view's normal drawing of its
			// drawable.
			canvas2.drawBitmap(roundBitmap, 0, 0,  null);
			return;
		}
		final int w = getWidth();
		final int h = getHeight();
		switch (paint_mode) {
		case CIRCLE_BITMAP:
			bitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
			// The circle's diameter follows the view width, e.g. a 96 px wide view gets a 96x96
			// circle whatever its height.
			if(radius != w){
				radius = w;
			}
			roundBitmap = getCroppedBitmap(bitmap);
			canvas2.drawBitmap(roundBitmap, 0, 0,  null);
			break;
		case ROUNDED_BITMAP:
			bitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
			roundBitmap = getRoundedBitmap(w, h, bitmap);
			canvas2.drawBitmap(roundBitmap, 0, 0,  null);
			break;
		default:
			bitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true);
			roundBitmap = getCenterCrop(w, h, bitmap);
			canvas2.drawBitmap(roundBitmap, 0, 0,  null);
			break;
		}
		}catch (Exception e) {
		}
	}
	
	public Bitmap getCroppedBitmap(Bitmap bitmap) {
		if(bitmap.getWidth() == radius && bitmap.getHeight() == radius){
			scaledBitmap = bitmap;
		} else {
			if(scaledBitmap == null || scaledBitmap.getWidth() != bitmap.getWidth() || scaledBitmap.getHeight() != bitmap.getHeight()){ //проверка выделения новой scaledbitmap
			
				// Fits the shorter side to radius, e.g. a 200x300 source with radius 100 gives a
				// multiplier of 2 and a 100x150 scaled bitmap, whose top-left 100x100 square is
				// then drawn.
				float multiplier = Math.min(bitmap.getWidth(), bitmap.getHeight()) / ((float) radius); //получаем множитель
				scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / multiplier), (int) (bitmap.getHeight() / multiplier), false); //делим длину и ширину на множитель и растягиваем bitmap
			}
		}
		
		if (output == null || output.getWidth() != radius || output.getHeight() != radius) { //проверка выделения нового output для рисования
			output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
			// The old canvas draws into the replaced bitmap, so it must be rebuilt.
			canvas = null;
		}

		if (canvas == null) {
			canvas = new Canvas(output);
		}

		if (rect == null || rect.right != radius || rect.bottom != radius) {
			rect = new Rect(0, 0, radius,	radius);
		}

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.parseColor("#FFFFFF"));
		// An opaque white circle forms the mask, so the following SRC_IN draw keeps bitmap pixels
		// only inside it.
		canvas.drawCircle(radius/2+0.7f, radius/2+0.7f, radius/2+0.1f, paint);
		paint.setXfermode(porterDuff);
		canvas.drawBitmap(scaledBitmap, rect, rect, paint);
		return output;
	}

	public Bitmap getRoundedBitmap(int w, int h, final Bitmap bitmap) {
		boolean isCreateOutput = false;
		
		if(bitmap.getWidth() == w && bitmap.getHeight() == h){
			scaledBitmap = bitmap;
		} else {
			// Fits the shorter side to the view's shorter side, e.g. a 400x200 source for a 100x50
			// view gives a multiplier of 4 and a 100x50 scaled bitmap.
			float multiplier = Math.min(bitmap.getWidth(), bitmap.getHeight()) / ((float) Math.min(w, h)); //получаем множитель
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / multiplier), (int) (bitmap.getHeight() / multiplier), false); //делим длину и ширину на множитель и растягиваем bitmap
		}
		if (output == null || output.getWidth() != w || output.getHeight() != h) { //проверка выделения нового output для рисования
			isCreateOutput = true;
		}
		if(isCreateOutput) {
			output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = null;
		}

		if (canvas == null) {
			canvas = new Canvas(output);
		}

		if (rect == null || rect.right != w || rect.bottom != h) {
			rect = new Rect(0, 0, w, h);
			// rectF is rebuilt with rect, so the rounded mask always matches the output size.
			rectF = new RectF(rect);
		}

		// Converts dp to pixels, e.g. radius 10 at density 2.0 gives 20 px corners.
		float roundPx = (float) (radius * density);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		canvas.drawARGB(0, 0, 0, 0);

		// The rounded rectangle is the mask that the SRC_IN draw below keeps the picture within.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(porterDuff);

		canvas.drawBitmap(scaledBitmap, rect, rect, paint);

		return output;
	}
	
	public Bitmap getNormalBitmap(int w, int h, final Bitmap bitmap) {
		
		// Scales like getRoundedBitmap but applies no mask, and output takes the scaled bitmap's
		// size rather than w by h.
		if(bitmap.getWidth() == w && bitmap.getHeight() == h){
			scaledBitmap = bitmap;
		} else {
			float multiplier = Math.min(bitmap.getWidth(), bitmap.getHeight()) / ((float) Math.min(w, h)); //получаем множитель
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / multiplier), (int) (bitmap.getHeight() / multiplier), false); //делим длину и ширину на множитель и растягиваем bitmap
		}
		
		if (output == null || output.getWidth() != scaledBitmap.getWidth() || output.getHeight() != scaledBitmap.getHeight()) { //проверка выделения нового output для рисования
			output = Bitmap.createBitmap(scaledBitmap.getWidth(),
					scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = null;
		}

		if (canvas == null) {
			canvas = new Canvas(output);
		}
		canvas.drawBitmap(scaledBitmap, 0, 0, null);
		return output;
	}
	
	public Bitmap getCenterCrop(int w, int h, final Bitmap bitmap) {
		float originHeight = bitmap.getHeight();
		float originWidth = bitmap.getWidth();
		// The larger ratio makes the image cover the whole view, e.g. a 200x100 source in a
		// 100x100 view gives scale 1 and posX -50, so 50 px are trimmed from each side.
		float scale = Math.max(w/originWidth, h/originHeight);
		float imgWidth = originWidth*scale;
		float imgHeight = originHeight*scale;
		float posX = (w  - imgWidth) / 2;	
		float posY = (h - imgHeight) / 2;	
		if (rectF == null) {
			rectF = new RectF();
		}
		rectF.set(posX, posY, posX + imgWidth, posY + imgHeight);
		if(bitmap.getWidth() == w && bitmap.getHeight() == h){
			scaledBitmap = bitmap;
		} else {
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) imgWidth, (int) imgHeight, false);
		}
		if (output == null || output.getWidth() != w || output.getHeight() != h) { //проверка выделения нового output для рисования
			output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = null;
		}
		if (canvas == null) {
			canvas = new Canvas(output);
		}
		// A null source rect draws the whole source stretched into rectF; parts lying outside
		// output are clipped.
		canvas.drawBitmap(bitmap, null, rectF, null);
		return output;
	}
}
