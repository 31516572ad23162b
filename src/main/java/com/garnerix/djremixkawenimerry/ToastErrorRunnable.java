/*
 * Runnable that removes dialog 3 from the given Audio626973, then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.garnerix.djremixkawenimerry;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio626973 outer;

    ToastErrorRunnable(Audio626973 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
