/*
 * Checks two pieces of library wiring under Robolectric: Glide picks up the module declared in the
 * manifest, and the main screen's list releases its adapter when the activity is destroyed.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The libraries the app plugs into: Glide's module from the manifest, and the screens' list view. */
@RunWith(RobolectricTestRunner.class)
public class AppLibrariesTest {
    @Test
    public void glideAppliesTheManifestModule() {
        Host host = new Host();
        Glide glide = Glide.get(host.app);
        // decodeFormat is private to Glide, so it is read by reflection. Glide's own default
        // differs from PREFER_ARGB_8888, so seeing this value means the manifest module ran.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void theListDropsItsAdapterWhenTheScreenIsDestroyed() {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio626973.class);
        // setup() runs create, start, resume and the first layout, so the list has its adapter
        // before the first check.
        ActivityController<Audio626973> controller = Robolectric.buildActivity(Audio626973.class, launcher).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        // After destroy, the DetachingRecyclerView is expected to have dropped its adapter, so the
        // adapter cannot keep the activity alive.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
