/*
 * Draws vector shapes, brush marks, image stamps, flood fills and text in response to touches,
 * over a stretched background bitmap. onTouchEvent first runs the tap actions picked by setTool,
 * then hands the event to handleDown, handleMove or handleUp. Those handlers grow paths, and each
 * path keeps a Paint snapshot from buildPaint. onDraw renders the base colour, bitmap, active
 * paths, brush marks and rotated stamps under the pinch-zoom scale, then draws the text unscaled.
 * Undo and redo choose by undoMode and redoMode, which onDraw refreshes, between a path cursor,
 * the stamp stacks and re-running a flood fill in an AsyncTask.
 */
package dev.zombies.drawingbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CanvasView extends View 
{
	//----------------------------------------------------------------------------------------------------- Types

	public enum DrawMode { BRUSH, DRAW, TEXT, ERASER, NONE }

	/**
	 * Shape made by DRAW and ERASER drags; QUADRATIC_BEZIER and QUBIC_BEZIER both become a single
	 * quadratic curve in handleMove.
	 */
	public enum Drawer { PEN, LINE, RECTANGLE, CIRCLE, ELLIPSE, QUADRATIC_BEZIER, QUBIC_BEZIER }

	//----------------------------------------------------------------------------------------------------- Data

	private static float minScale = 1f;
	/**
	 * Together with minScale, bounds the zoom factor that ScaleListener keeps in scale.
	 */
	private static float maxScale = 5f;
	private ScaleGestureDetector zoomDetector;
	
	/**
	 * Zoom factor applied in onDraw around the zoom detector's focus; 1 means no zoom.
	 */
	private float scale = 1.0f;
	
	private Context context = null;
	private Canvas canvas = null;
	private Bitmap bitmap = null; 
	private Bitmap brushImage;
	
	Matrix matrix = new Matrix();

	Path path = new Path();
	
	/**
	 * toolType and toolVariant are matched as pairs in onTouchEvent: (1,1) taps image stamps,
	 * (2,2) flood-fills, (7,7) cancels a pending stamp.
	 */
	private int toolType = 0;
	private int toolVariant = 0;
	
	private int spareCount = 0;
	/**
	 * Number of leading undoStamps entries that are live and drawn; undo lowers it and redo raises
	 * it.
	 */
	private int stampCount = 0;
	private int pendingCount = 0;
	/**
	 * Counts undone stamps; undo adds one and redo takes one away.
	 */
	private int redoCount = 0;
	
	/**
	 * Set by a stamp tap and cleared by the next onDraw, which is where that stamp's bitmap and
	 * angle are picked.
	 */
	private boolean stampPending = false;
	private boolean fillStarted = false;
	
	private StrokePoint lastStamp = new StrokePoint();
	
	/**
	 * paths and paints are parallel lists; entries below pathIndex are drawn, and those at or
	 * above it are kept for redo until addPath cuts them off.
	 */
	private List<Path> paths = new ArrayList<Path>();
	/**
	 * fillPoints and fillColors pair each applied fill's bitmap point with the colour to restore
	 * on undo; redoPoints and redoColors pair each undone fill with the colour to apply again.
	 */
	private List<Point> fillPoints = new ArrayList<Point>();
	private List<Point> redoPoints = new ArrayList<Point>();
	private List<Integer> fillColors = new ArrayList<Integer>();
	private List<Integer> redoColors = new ArrayList<Integer>();
	private List<Integer> strokeColors = new ArrayList<Integer>();
	/**
	 * Brush-mode marks from handleMove, drawn up to stampIndex with brushImage.
	 */
	private List<StrokePoint> stamps = new ArrayList<StrokePoint>();
	private List<Paint> paints = new ArrayList<Paint>();
	private int baseColor = Color.WHITE;
	private int pathIndex = 0;
	private int stampIndex = 0;

	private DrawMode mode = DrawMode.DRAW;
	private Drawer drawer = Drawer.PEN;

	/**
	 * True while a drag is shaping the current path; handleMove edits paths only while it is set.
	 */
	private boolean isDrawing = false; // drawer
	private boolean touchActive = false;
	boolean zoomEnabled = false;
	
	Point lastFillPoint = new Point();
	/**
	 * Completed undo fills minus completed redo fills; redo starts a fill only while this is at
	 * most redoPoints.size().
	 */
	int fillBalance = 0;
	
	/**
	 * Tapped stamps in order, of which the first stampCount are live; redoStamps is a stack of
	 * undone stamps with its top at the end.
	 */
	public ArrayList<StrokePoint> undoStamps = new ArrayList<StrokePoint>();
	public ArrayList<StrokePoint> redoStamps = new ArrayList<StrokePoint>();
	public ArrayList<Bitmap> brushImages = new ArrayList<Bitmap>();
	public ArrayList<Bitmap> stampBitmaps = new ArrayList<Bitmap>();
	
	public ArrayList<Integer> stampAngles = new ArrayList<Integer>();
	
	int pivotX = 0;
	int pivotY = 0;
	int focusX = 0;
	int focusY = 0;
	
	/**
	 * Chooses what undo and redo act on: 0 for paths, 1 for image stamps; when that kind has
	 * nothing to do, they fall through to fills.
	 */
	private int undoMode;
	private int redoMode;
	
	/**
	 * Static, so one dialog is shared by every view; each fill path builds and shows it only while
	 * it is still null.
	 */
	public static ProgressDialog progressDialog;

	
	// Paint attributes
	private Paint.Style paintStyle = Paint.Style.STROKE;
	/**
	 * Paint attributes below are read by buildPaint when a path starts, so changes reach only
	 * strokes begun afterwards.
	 */
	private int paintStrokeColor = Color.BLACK;
	private int blurColor = Color.BLACK;
	private int paintFillColor = Color.BLACK;
	private float paintStrokeWidth = 3.0f;
	private int opacity = 255;
	private float blur = 0.0f;
	private Paint.Cap lineCap = Paint.Cap.ROUND;

	// Text attributes
	private String text = "";
	private Typeface fontFamily = Typeface.DEFAULT;
	private float fontSize = 32.0f;
	private Paint.Align textAlign = Paint.Align.RIGHT;

	// Current Paint
	private Paint paint = new Paint();

	// Text drawing
	private float textX = 0.0f;
	private float textY = 0.0f;

	// Some temporary points
	private float touchX = 0.0f;
	/**
	 * touchX and touchY hold the anchor of the current shape or text; zero for both means no
	 * bezier start point is set.
	 */
	private float touchY = 0.0f;
	/**
	 * Control point of the quadratic curve, taken from the second down of a bezier.
	 */
	private float controlX = 0.0f;
	private float controlY = 0.0f;

	private int viewWidth;
	private int viewHeight;
	
	ScaleGestureDetector scaleDetector;
	
	private static int actionCount = 0;
	
	//----------------------------------------------------------------------------------------------------- View Overrides

	public CanvasView(Context context) {
		super(context);
		setup(context);
	}

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public CanvasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	/**
	 * Starts a new path at the touch point and records it in touchX and touchY as the anchor
	 * handleMove builds from.
	 */
	private Path createPath(MotionEvent event){
		Path path = new Path();
		
		touchX = event.getX();
		touchY = event.getY();
		
		path.moveTo(touchX, touchY);
		
		return path;
		
	}
	
	/**
	 * Wraps by character count, not by words. The average character width comes from a fresh
	 * default Paint, so fontSize does not affect wrapping but does set the line step. Example: 11
	 * characters measuring 66 px give 6 px each; at x 900 on a 1080 px canvas, 180 / 6 = 30
	 * characters fit, so one line is drawn at y + fontSize.
	 */
	private void drawText(Canvas canvas) {
		if (this.text.length() <= 0)
			return;

		// In TEXT mode the text follows the latest touch and the paint is rebuilt; otherwise it
		// keeps the last position and paint, which until then is the transparent paint from setup.
		if (this.mode == DrawMode.TEXT) {
			this.textX = this.touchX;
			this.textY = this.touchY;
			paint = buildPaint();
		}

		float x = this.textX;
		float y = this.textY;

		Paint p = new Paint();
		float wordWidth = p.measureText(text);

		float textWidth = wordWidth / this.text.length();
		float remainingWidth = canvas.getWidth() - x;

		int charactersPerLine;

		// Guards the division for text whose measured width is zero.
		if(textWidth <= 0)
			 charactersPerLine = 1;
		else
			charactersPerLine = (int) Math.floor(remainingWidth / textWidth);

		// At least one character per line, even when x is past the right edge, so the loop always
		// advances.
		if (charactersPerLine < 1)
			charactersPerLine = 1;

		int textLength = this.text.length();

		for (int p1 = 0; p1 < textLength; p1 += charactersPerLine) {
			int p2 = (p1 + charactersPerLine);

			String line;
			if (p2 < textLength)
				line = this.text.substring(p1, p2);
			else
				line = this.text.substring(p1, textLength);

			y += this.fontSize;
			canvas.drawText(line, x, y, this.paint);
		}
	}
	
	/**
	 * Appends when the cursor is at the end; otherwise it overwrites the slot at the cursor and
	 * drops every later entry, discarding redo history. Example: 5 paths with pathIndex 2 after
	 * undos: slot 2 is replaced, pathIndex becomes 3, and two removals at index 3 leave 3 paths.
	 */
	private void addPath(Path path) {
		if (pathIndex == this.paths.size()) {
			paths.add(path);
			paints.add(buildPaint());
			pathIndex++;
		} else {
			paths.set(pathIndex, path);
			paints.set(pathIndex, buildPaint());
			pathIndex++;
			for (int i = pathIndex, n = paints.size(); i < n; i++) {
				paths.remove(pathIndex);
				paints.remove(pathIndex);
			}
		}
	}
	
	/**
	 * Appends only when stampIndex is at the end of stamps; otherwise the stamp is dropped.
	 */
	private void addStamp(StrokePoint stroke) {
		if (stampIndex == this.stamps.size()) {
			stamps.add(stroke);
			stampIndex++;
		}
	}

	private void handleDown(MotionEvent event) {
		
		if (zoomEnabled) {
			focusX = (int) (zoomDetector.getFocusX());
			focusY = (int) (zoomDetector.getFocusY());
		}
		
		switch (mode) {
		case DRAW:
		case ERASER:
			// The start tap does not set isDrawing, so handleUp leaves touchX and touchY in place
			// for the control tap. A start exactly at (0,0) counts as no start.
			if ((drawer == Drawer.QUADRATIC_BEZIER) || (drawer == Drawer.QUBIC_BEZIER)) {
				// first tap only sets the start point, the next one sets the control point
				if ((touchX == 0.0f) && (touchY == 0.0f)) {
					addPath(createPath(event));
					return;
				}
				controlX = event.getX();
				controlY = event.getY();
			} else
				addPath(createPath(event));

			// From here handleMove may reshape the path, and handleUp will reset the anchor.
			isDrawing = true;
			break;

		// Text mode only moves the anchor; drawText reads it on the next frame.
		case TEXT:
			this.touchX = event.getX();
			this.touchY = event.getY();
			break;
		
		case NONE:
			break;
		}
	}
	
	/**
	 * Builds a mark at the touch point and also moves touchX and touchY there.
	 */
	private StrokePoint createStamp(MotionEvent event){
		StrokePoint stroke = new StrokePoint();
		
		touchX = event.getX();
		touchY = event.getY();
		
		stroke.posX = touchX;
		stroke.posY = touchY;
		
		return stroke;
	}

	private void handleMove(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		
		switch(mode){
		// Each move event adds a brush mark under the finger through addStamp.
		case BRUSH:
			if((drawer == Drawer.QUADRATIC_BEZIER) || (drawer == Drawer.QUBIC_BEZIER)) {
				if ((touchX == 0.0f) && (touchY == 0.0f)) {
					addStamp(createStamp(event));
					return;
				}
				controlX = event.getX();
				controlY = event.getY();
			} else{
				addStamp(createStamp(event));
			}
			
			isDrawing = true;
			break;
			
		case TEXT:
			touchX = x;
			touchY = y;
			break;
			
		case DRAW:
		case ERASER:
			// Rebuilds the curve on each move, from the fixed start through the control point to
			// the finger.
			if ((drawer == Drawer.QUADRATIC_BEZIER) || (drawer == Drawer.QUBIC_BEZIER)) {
				if (!isDrawing)
					return;

				Path path = getCurrentPath();
				path.reset();
				path.moveTo(touchX, touchY);
				path.quadTo(controlX, controlY, x, y);
			} else {
				if (!isDrawing)
					return;

				Path path = getCurrentPath();
				
				switch (drawer) {
					// Freehand drawing extends the path, so each move adds a segment.
					case PEN:
						path.lineTo(x, y);
						break;

					// This shape and the ones below are rebuilt from the anchor on each move, so
					// only the final drag position remains.
					case LINE:
						path.reset();
						path.moveTo(touchX, touchY);
						path.lineTo(x, y);
						break;

					case RECTANGLE:
						path.reset();
						path.addRect(touchX, touchY, x, y, Direction.CCW);
						break;

					case CIRCLE:
						// Radius is the distance from anchor to finger: anchor (100,100) and
						// finger (130,140) give deltas 30 and 40 and a radius of 50.
						double deltaX = Math.abs(this.touchX - x);
						double deltaY = Math.abs(this.touchY - y);
						double radius = Math.sqrt(Math.pow(deltaX, 2.0) + Math.pow(deltaY, 2.0));
						
						path.reset();
						path.addCircle(touchX, touchY, (float)radius, Direction.CCW);
						break;

					case ELLIPSE:
						// The anchor and the finger are opposite corners of the oval's bounding
						// box.
						RectF oval = new RectF(touchX, touchY, x, y);
						
						path.reset();
						path.addOval(oval, Direction.CCW);
						break;
				}
			}
			break;
		
		case NONE:
			break;
		}

	}

	/**
	 * Snapshots the current attributes into a new Paint, so strokes already made keep their look
	 * when settings change later.
	 */
	private Paint buildPaint() {
		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setStyle(this.paintStyle);
		p.setStrokeWidth(this.paintStrokeWidth);
		p.setStrokeCap(this.lineCap);
		p.setStrokeJoin(Paint.Join.MITER);

		// Text mode adds the font settings and a zero stroke width.
		if (this.mode == DrawMode.TEXT) {
			p.setTypeface(this.fontFamily);
			p.setTextSize(this.fontSize);
			p.setTextAlign(this.textAlign);
			p.setStrokeWidth(0.0f);
		}
		// CLEAR mode clears the pixels the path covers instead of painting colour.
		if (this.mode == DrawMode.ERASER) {
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			p.setARGB(0, 0, 0, 0);
		} else {
			p.setColor(this.paintStrokeColor);

			// On many API levels hardware-accelerated canvases do not draw shadow layers on paths,
			// so the whole view is moved to a software layer.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			// Shadow radius is fixed at 16, in blurColor.
			p.setShadowLayer(16.0f, 0, 0, blurColor);
			// Called after setColor, so opacity replaces the stroke colour's own alpha.
			p.setAlpha(this.opacity);
		}

		return p;
	}

	/**
	 * Ends a drag by clearing isDrawing and zeroing the anchor, which also makes the next bezier
	 * down a start tap. A bezier start tap leaves isDrawing unset, so its up keeps the anchor.
	 */
	private void handleUp(MotionEvent event) {
		if (isDrawing) {
			touchX = 0;
			touchY = 0;
			isDrawing = false;
		}
	}

	/**
	 * pathIndex is always at least 1, because setup seeds one path and undo stops at 1, so this
	 * index is valid.
	 */
	private Path getCurrentPath() {
		return this.paths.get(this.pathIndex - 1);
	}

	/**
	 * Seeds one empty path and paint so the path cursor starts at 1 and undo can never remove the
	 * last entry; the shared paint starts fully transparent.
	 */
	private void setup(Context context) {
		this.context = context;
		this.zoomDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		this.paths.add(new Path());
		this.paints.add(buildPaint());
		this.pathIndex++;
		
		this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		this.paint.setARGB(0, 255, 255, 255);
	}

	//----------------------------------------------------------------------------------------------------- Self
	
	public void setTool(int toolType, int toolVariant){
	
		// Stores the pair that onTouchEvent matches; it takes effect on the next touch.
		this.toolType = toolType;
		this.toolVariant = toolVariant;

		
	}
	
	/**
	 * Replaces the background that onDraw stretches over the view and that flood fills read and
	 * write.
	 */
	public void setBitmap(Bitmap bmp){
		this.bitmap = bmp; 
		invalidate();
	}
	
	/**
	 * Copies the list, so later changes to the caller's list do not reach the view, and drops any
	 * stamp still waiting for its bitmap.
	 */
	public void setBrushImages(ArrayList<Bitmap> brushImages){
		this.stampPending = false;
		this.brushImages = new ArrayList<Bitmap>(brushImages);
		invalidate();
	}
	
	/**
	 * Undoes one step of the kind undoMode names; if that kind has nothing left, it reverts the
	 * last fill instead. Returns true when something was undone or a fill task was started.
	 */
	public boolean undo(){
		
		if(this.undoMode == 0){
			if(this.pathIndex > 1){
				this.pathIndex--;
				invalidate();
				return true;
			}
		}else if(this.undoMode == 1 && this.stampCount > 0){
			// Moves the newest live stamp onto the redo stack; its bitmap and angle stay at their
			// index for redo.
			this.redoStamps.add(this.undoStamps.get(this.undoStamps.size()-1));
			this.undoStamps.remove(this.undoStamps.size()-1);
			this.redoCount++; 
			this.stampCount--;
			invalidate();
			return true;
			
		}
		
		if(this.fillPoints.size() > 0){
			
			// A fill is undone by filling again from the same point: the seed is the pixel's
			// current colour and the new colour is the one saved before. Example: a tap on white
			// filled with black saved white; undo seeds on black and fills with white, saving
			// black for redo.
			lastFillPoint = this.fillPoints.get(this.fillPoints.size()-1);
			this.redoPoints.add(lastFillPoint);
			this.fillPoints.remove(this.fillPoints.size()-1);
			
			final int seedColor = this.bitmap.getPixel(lastFillPoint.x, lastFillPoint.y);
			final int fillColor = this.fillColors.get(this.fillColors.size()-1);
			
			this.redoColors.add(seedColor);
			this.fillColors.remove(this.fillColors.size()-1);
			
			// The fill works on a mutable ARGB_8888 copy, which replaces bitmap from the
			// background thread once done.
			final Bitmap workBitmap = this.bitmap.copy(Bitmap.Config.ARGB_8888, true);
			final Point seed = lastFillPoint;
			
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object... params) {
					FloodFill floodFill = new FloodFill(workBitmap, seedColor, fillColor);
					floodFill.setTolerance(10);
					floodFill.fill(seed.x, seed.y);
					
					bitmap = workBitmap;
					
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					invalidate();
					// fillBalance changes only when the task completes, not when it starts.
					fillBalance++;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context);
			            progressDialog.setMessage("Painting..");
			            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			            progressDialog.setIndeterminate(true);
			            progressDialog.setCancelable(false);
			            progressDialog.show();
			        }
				}
				
			}.execute();

			return true;
		}
		
		return false; 
	}
	
	/**
	 * Encodes a capture of the view as drawn, not the background bitmap, so paths, stamps and text
	 * are included at view size.
	 */
	public byte[] compressBitmap(CompressFormat f, int quality) {
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    getBitmap().compress(f, quality, stream);
	    return stream.toByteArray();
	}
	
	/**
	 * Redoes by the same modes as undo: it moves the path cursor forward, restores the newest
	 * undone stamp, or else re-runs the last undone fill. The fill branch returns false even after
	 * starting a task and leaves the redraw to its onPostExecute.
	 */
	public boolean redo(){
		
		if(this.redoMode == 0 && this.pathIndex < this.paths.size()){
			this.pathIndex++;
		}else if(this.redoStamps.size() > 0 && this.redoCount <= this.redoStamps.size()){
			this.stampCount++;
			this.undoStamps.add(this.redoStamps.get(this.redoStamps.size()-1));
			this.redoStamps.remove(this.redoStamps.size()-1);
			this.redoCount--; 
		}else{
			if(fillBalance <= this.redoPoints.size() && this.redoPoints.size() > 0){
				
				lastFillPoint = this.redoPoints.get(this.redoPoints.size()-1);
				this.fillPoints.add(lastFillPoint);
				this.redoPoints.remove(this.redoPoints.size()-1);
				
				// Mirrors undo: the seed is the colour now on the pixel, the new colour is the one
				// undo saved, and the current colour is saved again for a later undo.
				final int seedColor = this.bitmap.getPixel(lastFillPoint.x, lastFillPoint.y);
				final int fillColor = this.redoColors.get(this.redoColors.size()-1);
				
				this.fillColors.add(seedColor);
				this.redoColors.remove(this.redoColors.size()-1);
				
				final Bitmap workBitmap = this.bitmap.copy(Bitmap.Config.ARGB_8888, true);
				final Point seed = lastFillPoint;
				
				new AsyncTask() {

					@Override
					protected Object doInBackground(Object... params) {
						FloodFill floodFill = new FloodFill(workBitmap, seedColor, fillColor);
						floodFill.setTolerance(10);
						floodFill.fill(seed.x, seed.y);
						bitmap = workBitmap; 
						
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						invalidate();
						fillBalance--;
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(context);
				            progressDialog.setMessage("Painting..");
				            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				            progressDialog.setIndeterminate(true);
				            progressDialog.setCancelable(false);
				            progressDialog.show();
				        }
					}
				}.execute();
			}
			return false;
		}
		invalidate();
		
		return true; 
	}

	// ----------------------------------------------------------------------------------------------------- Getters

	public int getBaseColor() {
		return this.baseColor;
	}

	/**
	 * Switching the drawing cache off and on discards the old capture, so the copy reflects the
	 * current frame.
	 */
	public Bitmap getBitmap() {
	    this.setDrawingCacheEnabled(false); 
	    this.setDrawingCacheEnabled(true); 
	    return Bitmap.createBitmap(this.getDrawingCache()); 
	}
	
	/**
	 * PNG is lossless, so the quality value 100 has no effect on the output.
	 */
	public byte[] getBitmapAsByteArray() {
		return compressBitmap(Bitmap.CompressFormat.PNG, 100);
	}

	public float getBlur() {
		return this.blur;
	}

	public Drawer getDrawer() {
		return this.drawer;
	}

	public Typeface getFontFamily() {
		return this.fontFamily;
	}

	public float getFontSize() {
		return this.fontSize;
	}

	public Paint.Cap getLineCap() {
		return this.lineCap;
	}

	public DrawMode getMode() {
		return this.mode;
	}

	public int getOpacity() {
		return this.opacity;
	}

	public int getPaintFillColor() {
		return this.paintFillColor;
	}

	public int getPaintStrokeColor() {
		return this.paintStrokeColor;
	}

	public float getPaintStrokeWidth() {
		return this.paintStrokeWidth;
	}

	public Paint.Style getPaintStyle() {
		return this.paintStyle;
	}

	public String getText() {
		return this.text;
	}

	// ----------------------------------------------------------------------------------------------------- Callbacks

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Draw order matters: base colour, stretched background, active paths, brush marks and
		// image stamps all go under the zoom transform, then text is drawn outside it.
		super.onDraw(canvas);
		
		canvas.save();
		
		// Scales about the zoom detector's current focus, so the pivot follows the last pinch.
		canvas.scale(scale, scale, zoomDetector.getFocusX(), zoomDetector.getFocusY());
		canvas.drawColor(this.baseColor);
		if(this.bitmap!=null){
			// The bitmap is stretched to the canvas plus a margin of scale pixels on each side: at
			// scale 2 the box runs from (-2,-2) to (width+2, height+2).
			canvas.drawBitmap(this.bitmap, null, new RectF(0-scale, 0-scale, canvas.getWidth()+scale, canvas.getHeight()+scale), new Paint());
		}

		// Each active path is drawn in two passes, so translucent strokes and shadows are laid
		// down twice.
		for (int k = 0; k < 2; k++){
			
			for (int j = 0; j < this.pathIndex; j++) {
				canvas.drawPath(this.paths.get(j), this.paints.get(j));
				// Paths set both modes to 0 every frame; the stamp loop below sets them to 1
				// whenever it draws a stamp.
				this.undoMode = 0;
				this.redoMode = 0;
			}
			
		}
		
		if(brushImage!=null)
			for(int i = 0; i < stampIndex; i++){
				StrokePoint stamp = this.stamps.get(i);
				// The box is a twentieth of the brush size, centred on the mark; with integer
				// division a 400 px brush gives 400/40 = 10 px on each side.
				canvas.drawBitmap(this.brushImage, null, new RectF(stamp.posX-brushImage.getWidth()/40, stamp.posY-brushImage.getHeight()/40, stamp.posX+brushImage.getWidth()/40, stamp.posY+brushImage.getHeight()/40), new Paint());
			}
		
		// The bitmap and angle for the last tapped stamp are chosen here, on the frame after the
		// tap.
		if(stampPending){
			stampPending = false;
			
			if(this.brushImages.size() > 0 ){
				Bitmap brush = this.brushImages.get(new Random().nextInt(this.brushImages.size()));
				
				if(this.toolType == 1 && this.toolVariant == 1){
					// Inserts at the new stamp's index, which is stampCount - 1 after the tap
					// raised the count.
					this.stampBitmaps.add(this.stampCount - 1, brush);
					// The angle is a whole number of degrees from -60 to 59, from a generator
					// seeded with the time and the stamp position.
					int rotation = new Random(System.currentTimeMillis() + (long) (lastStamp.posX - brush.getWidth()/4 * lastStamp.posY - brush.getHeight()/4)).nextInt(120) - 60;
					this.stampAngles.add(this.stampCount - 1, rotation);
				}
			
			}
		}
		
		
		// undoStamps, stampBitmaps and stampAngles are matched by index. Bitmaps and angles are
		// added here only after a tap marks a stamp pending, at the new stamp's index, so those of
		// undone stamps stay behind it for redo.
		if(this.stampBitmaps.size() > 0){
			
			for(int i = 0; i < this.stampCount; i++){
				
				StrokePoint stampPoint = this.undoStamps.get(i);
				canvas.save();
				
				// The pivot averages the box's edges, which gives the touch point: posX 200 with a
				// 400 px bitmap gives (100+300)/2 = 200, so the stamp turns about where it was
				// tapped.
				canvas.rotate(this.stampAngles.get(i), ((stampPoint.posX-this.stampBitmaps.get(i).getWidth()/4)+(stampPoint.posX+this.stampBitmaps.get(i).getWidth()/4))/2, ((stampPoint.posY-this.stampBitmaps.get(i).getHeight()/4)+(stampPoint.posY+this.stampBitmaps.get(i).getHeight()/4))/2);	
				// The box reaches a quarter of the bitmap width on each side of the touch point,
				// and a quarter of the height above and below it.
				canvas.drawBitmap(this.stampBitmaps.get(i), null, new RectF(stampPoint.posX-this.stampBitmaps.get(i).getWidth()/4, stampPoint.posY-this.stampBitmaps.get(i).getHeight()/4, stampPoint.posX+this.stampBitmaps.get(i).getWidth()/4, stampPoint.posY+this.stampBitmaps.get(i).getHeight()/4),new Paint());
				canvas.restore();
				
				this.undoMode = 1;
				this.redoMode = 1;
			}
			
		}
		
		canvas.restore();
		drawText(canvas);
		
		// The canvas of the last frame.
		this.canvas = canvas;
	}
	
	

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		this.viewWidth = width;
		this.viewHeight = height;
	}
	
	
	  /**
	   * With zoom off, tool actions for the chosen pair run first on ACTION_DOWN, then the event
	   * goes to the path handlers; with zoom on, only the scale detector sees it. The event is
	   * always consumed and the view redrawn. getAction is compared unmasked, so secondary-pointer
	   * actions land in the default branch.
	   */
	  @Override
	  public boolean onTouchEvent(MotionEvent event) 
	  {            
			
		if(!zoomEnabled){
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// Tool (1,1) records a stamp at the touch point once brush images are set. Its
				// bitmap and angle are chosen on the next draw.
				if(this.toolType == 1 && this.toolVariant == 1 && this.brushImages.size() > 0){
					StrokePoint stamp = new StrokePoint();
					stamp.posX = event.getX();
					stamp.posY = event.getY();
					
					this.lastStamp = stamp;
					
					this.undoStamps.add(stamp);
					this.stampCount++;
					actionCount++;
					
					this.stampPending = true;
				}
				
				// Pair (7,7) discards a stamp that is still waiting for its bitmap.
				if(this.toolType == 7 && this.toolVariant == 7){
					this.stampPending = false;
				}
				
				
				// Tool (2,2) flood-fills the bitmap pixel under the touch point, as the bitmap is
				// stretched over the view. The colour before the fill is kept for undo.
				if(this.toolType == 2 && this.toolVariant == 2){
					
					this.fillStarted = true; 
					this.undoMode = 2;
					this.stampPending = false; 
					
					Point point = new Point();
					// Example: in a 1080 px wide view over a 540 px wide bitmap, touch x 300 maps
					// to 300 * 540 / 1080 = 150.
					point.x = (int) (event.getX() * this.bitmap.getWidth() / getWidth());
					point.y = (int) (event.getY() * this.bitmap.getHeight() / getHeight());
					this.fillPoints.add(point);
					this.lastFillPoint = point; 
					
					final int seedColor = this.bitmap.getPixel(point.x, point.y);
					this.fillColors.add(seedColor);
					
					final int fillColor = this.paintStrokeColor;
					// strokeColors records the colour the fill applies.
					this.strokeColors.add(fillColor);
					
					final Bitmap workBitmap = this.bitmap.copy(Bitmap.Config.ARGB_8888, true);
					final Point seed = point; 

					// As for undo and redo, a dialog is shown only when none is up yet.
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(context);
			            progressDialog.setMessage("Painting..");
			            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			            progressDialog.setIndeterminate(true);
			            progressDialog.setCancelable(false);
			            progressDialog.show();
					}

					new AsyncTask() {

						@Override
						protected Object doInBackground(Object... params) {
							FloodFill floodFill = new FloodFill(workBitmap, seedColor, fillColor);
							floodFill.setTolerance(10);
							floodFill.fill(seed.x, seed.y);
							// The filled copy replaces bitmap from the worker thread;
							// onPostExecute then redraws on the UI thread.
							bitmap = workBitmap; 
							
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							invalidate();
							
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							
						}
						
					}.execute();
					
					
					
				}
				
				
				
		        // The path handlers still run after any tool action, so mode-based drawing also
		        // reacts to this touch.
		        handleDown(event);
		        break;
		    case MotionEvent.ACTION_MOVE:  
		        handleMove(event);
		        break; 
		    case MotionEvent.ACTION_UP: 
		        handleUp(event);
		        break;
		    default:
		    	touchActive = false;
			}
		} else {
			
			zoomDetector.onTouchEvent(event);
		}
		
		
		
		  
		  
		invalidate();
	    return true;
	    

	  }


	// ----------------------------------------------------------------------------------------------------- Setters

	public void setBaseColor(int baseColor) {
		// Takes effect on the next redraw; no invalidate is issued here.
		this.baseColor = baseColor;
	}

	public void setBlur(float blur) {
		// Negative values become 0.
		if (blur >= 0)
			this.blur = blur;
		else
			this.blur = 0;
	}

	/**
	 * Used as the shadow colour of paints built after this call.
	 */
	public void setBlurColor(int blurColor) {
		this.blurColor = blurColor;
	}

	public void setBrushImage(Drawable brushImage) {
		// Casts to BitmapDrawable, so other Drawable types throw ClassCastException; a drawable
		// without a bitmap keeps the previous brush.
		BitmapDrawable drawable = (BitmapDrawable) brushImage;
	
		if(drawable.getBitmap() == null)
			return;
		
		this.brushImage = drawable.getBitmap();
	}

	public void setDrawer(Drawer drawer) {
		this.drawer = drawer;
	}

	public void setFontFamily(Typeface fontFamily) {
		this.fontFamily = fontFamily;
	}

	public void setFontSize(float fontSize) {
		// Negative sizes reset to the default 32; zero is kept.
		if (fontSize >= 0)
			this.fontSize = fontSize;
		else
			this.fontSize = 32;
	}

	public void setLineCap(Paint.Cap lineCap) {
		this.lineCap = lineCap;
	}

	public void setMode(DrawMode mode) {
		this.mode = mode;
	}

	public void setOpacity(int opacity) {
		// Values outside 0..255 reset to fully opaque 255.
		if (opacity >= 0 && opacity <= 255)
			this.opacity = opacity;
		else
			this.opacity = 255;
	}

	public void setPaintFillColor(int paintFillColor) {
		this.paintFillColor = paintFillColor;
	}

	public void setPaintStrokeColor(int paintStrokeColor) {
		// Applies to strokes started after this call, and is the colour the (2,2) fill paints
		// with.
		this.paintStrokeColor = paintStrokeColor;
	}

	public void setPaintStrokeWidth(float paintStrokeWidth) {
		// Negative widths reset to 3; zero is kept, which Paint draws as a hairline.
		if (paintStrokeWidth >= 0)
			this.paintStrokeWidth = paintStrokeWidth;
		else
			this.paintStrokeWidth = 3;
	}

	public void setPaintStyle(Paint.Style paintStyle) {
		this.paintStyle = paintStyle;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * While zoom is on, touches only pinch-zoom; drawing and tool taps stop.
	 */
	public void setZoom(boolean zoomEnabled){
		this.zoomEnabled = zoomEnabled;
	}

	// ----------------------------------------------------------------------------------------------------- Types
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // Multiplies by the gesture's factor and clamps to 1..5: scale 4 with a factor of 1.5
	        // gives 6, clamped to 5.
	        scale *= detector.getScaleFactor();
	        scale = Math.max(minScale, Math.min(scale, maxScale));
	        invalidate();
	        return true;
	        }
	    }

}
