/*
 * Runnable queued by ProgressScreen.onNameChanged; it puts the captured text into that screen's
 * message item when the display runs it.
 */
package app.ui;

final class TextSetter implements Runnable {

    private final String text;

    private final ProgressScreen owner;

    TextSetter(final ProgressScreen owner, final String text) {
        this.owner = owner;
        this.text = text;
    }

    public final void run() {
        ProgressScreen.getMessageItem(this.owner).setText(this.text);
    }

}
