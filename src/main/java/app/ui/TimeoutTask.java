/*
 * Runs on the shared Timer's thread when a DetailScreen's timeout elapses, and only asks the
 * screen to queue its dismissal on the display.
 */
package app.ui;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask {

    private final DetailScreen owner;

    TimeoutTask(final DetailScreen screen) {
        this.owner = screen;
    }

    public final void run() {
        DetailScreen.requestDismiss(this.owner);
    }

}
