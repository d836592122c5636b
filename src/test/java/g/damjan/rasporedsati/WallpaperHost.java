/*
 * Gives WallpaperService.Engine a surface holder whose lockCanvas hands out a fresh canvas on a
 * display-sized bitmap and records each string drawn on it. unlockCanvasAndPost only counts the
 * posts. The static fields are shared by every engine and are not reset between tests, so tests
 * compare posted before and after an action. Touches reach the engine only after it has enabled
 * them.
 */
package g.damjan.rasporedsati;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallpaper host's part, which Robolectric lacks: an engine's surface, here a bitmap the size
 * of the display. It keeps the last frame posted and the texts drawn on it, and hands the engine
 * touches only when it has asked for them.
 */
@Implements(WallpaperService.Engine.class)
public class WallpaperHost {
    static Bitmap frame;
    static List<String> texts = new ArrayList<>();
    static int posted;

    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            Point size = new Point();
            ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getSize(size);
            frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            // A new list for each frame means a list handed out earlier keeps its own frame's
            // texts.
            texts = new ArrayList<>();
            return new Canvas(frame) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    // The text is still drawn, so the bitmap's pixels include it.
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }
    };

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @RealObject
    private WallpaperService.Engine engine;
    private boolean touchEvents;

    @Implementation
    protected void setTouchEventsEnabled(boolean enabled) {
        // Recorded so that touch can refuse events the engine has not asked for.
        touchEvents = enabled;
    }

    void touch(MotionEvent event) {
        if (touchEvents) {
            engine.onTouchEvent(event);
        }
    }
}
