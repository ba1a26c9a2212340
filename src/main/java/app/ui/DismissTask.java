/*
 * Runnable that DetailScreen queues with callSerially; when run, it finishes that screen's prompt.
 */
package app.ui;

final class DismissTask implements Runnable {

    private final DetailScreen screen;

    DismissTask(final DetailScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        DetailScreen.dismissFor(this.screen);
    }

}
