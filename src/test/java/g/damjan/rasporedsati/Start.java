/*
 * Renders the main screen and the live wallpaper once and saves them as PNG files, with no
 * assertions. It mounts storage and grants write permission as Device does, launches MainActivity,
 * draws its decor view into a bitmap and prints the tab titles. It then creates
 * TimetableWallpaperService's engine, whose first frame WallpaperHost keeps.
 */
package g.damjan.rasporedsati;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start under Robolectric (mvn -B test -Dtest=Start): the device's part, then the launcher's
 * and the wallpaper picker's. Writes target/screens/main.png and target/screens/wallpaper.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = main.getWindow().getDecorView();
        // After setup the decor view is laid out, so its size gives the bitmap's size.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        save(screen, "main.png");
        TabLayout tabs = main.findViewById(R.id.tl);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }

        WallpaperService.Engine engine = Robolectric.setupService(TimetableWallpaperService.class).onCreateEngine();
        // onCreate comes before onSurfaceCreated, as a host calls them, and the frame saved next
        // is the one drawn by then.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        save(WallpaperHost.frame, "wallpaper.png");
    }

    private static void save(Bitmap image, String name) throws Exception {
        // The path is relative to the working directory, and mkdirs creates target/screens when it
        // is absent.
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
