package app.ui;

/**
 * Finishes a detail screen on the UI thread after its timeout.
 */
final class RefreshTask implements Runnable {

    private final DetailScreen screen;

    RefreshTask(final DetailScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        DetailScreen.dismissFor(this.screen);
    }

}
