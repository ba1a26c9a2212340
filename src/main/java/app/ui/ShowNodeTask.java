/*
 * Runnable queued by ProgressScreen.onDeviceReady; it shows the captured state through that
 * screen's Navigator when the display runs it.
 */
package app.ui;

import device.State;

final class ShowNodeTask implements Runnable {

    private final State node;

    private final ProgressScreen owner;

    ShowNodeTask(final ProgressScreen screen, final State node) {
        this.owner = screen;
        this.node = node;
    }

    public final void run() {
        ProgressScreen.getNavigator(this.owner).showNode(this.node);
    }

}
