/*
 * Recolors a connected region of an Android bitmap with a scanline flood fill. The bitmap is
 * copied into an int pixel array, the array is edited, and the result is written back at the end.
 * The constructor loads the pixels and sets the fill and seed colors. fill then resets its state,
 * paints the horizontal run at the start point with fillSpan and queues that run as a Segment.
 * Each dequeued segment is checked for matching, unvisited pixels in the rows just above and
 * below, and each one found starts another fillSpan.
 */
package dev.zombies.drawingbook;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

public class FloodFill {
    protected int            fillColor;
    protected Queue<Segment> queue;
    protected boolean[]      visited; // 需要使用一个全局的变量来存储是否已经访问过了
    protected int              height;
    protected int[]            pixels; // We need the array of image pixels here
    protected int[]              seedColor;
    protected int[]              tolerance;
    protected int              width;
    protected Bitmap           bitmap;

    /**
     * color is the seed to replace and newColor is the paint. setBitmap must run first because it
     * sizes the pixel array that reset and fill index.
     */
    public FloodFill(Bitmap bmp, int color, int newColor) {
        bitmap = null;
        tolerance = new int[]{0, 0, 0};
        width = 0;
        height = 0;
        pixels = null;
        fillColor = 0;
        seedColor = new int[]{0, 0, 0};
        setBitmap(bmp);
        setFillColor(newColor);
        setSeedColor(color);
    }

    protected void reset() {
        // Visited flags start fresh for each fill, but pixels is not reloaded, so later fills on
        // one instance work on the result of earlier ones.
        this.visited = new boolean[this.pixels.length];
        this.queue = new LinkedList<>();
    }

    public void setSeedColor(int color) {
        this.seedColor[0] = Color.red(color);
        this.seedColor[1] = Color.green(color);
        this.seedColor[2] = Color.blue(color);
    }

    public void fill(int x, int y) {
        this.reset();
        // A seed whose red is 0 is treated as unset and replaced by the color at (x, y). That
        // replacement stays in seedColor, so later fills reuse it unless its red is also 0.
        if (this.seedColor[0] == 0) {
            int pixel = this.pixels[this.width * y + x];
            this.seedColor[0] = (pixel >> 16 & 255);
            this.seedColor[1] = (pixel >> 8 & 255);
            this.seedColor[2] = (pixel & 255);
        }
        this.fillSpan(x, y);
        while (this.queue.size() > 0) {
            FloodFill.Segment segment = this.queue.remove();
            // Pixel offsets in the rows below and above the segment
            int below = this.width * (segment.row + 1) + segment.left;
            int above = this.width * (segment.row - 1) + segment.left;
            int rowAbove = segment.row - 1;
            int rowBelow = segment.row + 1;
            // fillSpan marks its whole run visited. Once one column starts a span above or below,
            // the next columns of that run fail the visited test and start no second span.
            for (int column = segment.left; column <= segment.right; ++column) {
                if (segment.row > 0 && !this.visited[above] && this.matchesSeed(above)) {
                    this.fillSpan(column, rowAbove);
                }
                if (segment.row < this.height - 1 && !this.visited[below] && this.matchesSeed(below)) {
                    this.fillSpan(column, rowBelow);
                }
                below++;
                above++;
            }
        }
        // Copies the whole array back into the bitmap, then dismisses and clears the progress
        // dialog held statically on CanvasView if it is showing.
        this.bitmap.setPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        if (CanvasView.progressDialog != null && CanvasView.progressDialog.isShowing()){
            CanvasView.progressDialog.dismiss();
            CanvasView.progressDialog = null;
        }

    }

    public void setBitmap(Bitmap bmp) {
        this.width = bmp.getWidth();
        this.height = bmp.getHeight();
        this.bitmap = bmp;
        this.pixels = new int[this.width * this.height];
        this.bitmap.getPixels(this.pixels, 0, this.width, 0, 0, this.width, this.height);
    }

    public void setFillColor(int color) {
        this.fillColor = color;
    }

    /**
     * Paints (x, y) without testing it, then walks left and right while pixels are in range,
     * unvisited and matching. For example, a match from column 3 to 7 started at 5 ends with left
     * 3 and right 7. The bounds test comes first, so the scan never wraps into the next row.
     */
    protected void fillSpan(int x, int y) {
        int offset = this.width * y + x;
        int column = x;
        do {
            this.pixels[offset] = this.fillColor;
            this.visited[offset] = true;
            --column;
            --offset;
        } while (column >= 0 && !this.visited[offset] && this.matchesSeed(offset));
        int left = column + 1;
        offset = this.width * y + x;
        column = x;
        do {
            this.pixels[offset] = this.fillColor;
            this.visited[offset] = true;
            ++column;
            ++offset;
        } while (column < this.width && !this.visited[offset] && this.matchesSeed(offset));
        // The loop leaves column one past the last painted pixel, so stepping back gives the
        // inclusive right end.
        --column;
        FloodFill.Segment segment = new FloodFill.Segment(left, column, y);
        this.queue.offer(segment);
    }

    public void setTolerance(int tolerance) {
        this.tolerance = new int[]{tolerance, tolerance, tolerance};
    }

    /**
     * Each channel must lie within seed plus or minus tolerance, and alpha is ignored. With seed
     * red 100 and tolerance 10, red from 90 to 110 passes; the default tolerance of 0 demands an
     * exact RGB match.
     */
    protected boolean matchesSeed(int offset) {
        int red = this.pixels[offset] >>> 16 & 255;
        int green = this.pixels[offset] >>> 8 & 255;
        int blue = this.pixels[offset] & 255;
        return red >= this.seedColor[0] - this.tolerance[0] && red <= this.seedColor[0] + this.tolerance[0] && green >= this.seedColor[1] - this.tolerance[1] && green <= this.seedColor[1] + this.tolerance[1] && blue >= this.seedColor[2] - this.tolerance[2] && blue <= this.seedColor[2] + this.tolerance[2];
    }

    /**
     * Inclusive column range left..right on one row, already painted, whose rows above and below
     * are still to be checked.
     */
    protected class Segment {
        public int left;
        public int right;
        public int row;

        public Segment(int l, int r, int rw) {
            super();
            this.left = l;
            this.right = r;
            this.row = rw;
        }

    }
}
