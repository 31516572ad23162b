/*
 * Launches every launcher activity in turn, the way a home screen would, and saves what each one
 * draws as a PNG so the start can be checked by eye. A local server stands in for the sample
 * station for the whole run and is stopped at the end. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.garnerix.djremixkawenimerry;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric the way a launcher would. Each MAIN/LAUNCHER activity of
 * the manifest goes through create, start and resume, the main looper settles, and a screenshot of
 * the screen is written to target/&lt;activity&gt;.png. Run it with the README's start command.
 * The sample station's playlist is served on this machine, where the test hosts file points it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host host = new Host();
        // The server is started before any activity launches, so the first playlist request
        // already finds it.
        HttpServer station = Host.serveStation();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        // The package filter keeps the query to this app's own launcher activities.
        List<ResolveInfo> activities = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo info : activities) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // The activity is started with the launcher's action and category and in a new task,
            // as a home screen would start it.
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs any queued service or broadcast work before the looper is idled, so the
            // screenshot shows its results.
            host.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView().getRootView();
            // The bitmap takes the size of the laid-out decor view, so it captures the whole
            // window including the decorations.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, which is the project root when the
            // test runs from the build.
            String file = "target/" + cls.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + info.activityInfo.name + ": " + file);
        }
        // stop(0) closes the server at once, without waiting for open exchanges.
        station.stop(0);
    }
}
