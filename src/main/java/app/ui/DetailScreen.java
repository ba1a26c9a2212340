/*
 * Shows a Prompt's label and text on a form with one OK command. The prompt ends when the user
 * presses that command or when its timeout fires, whichever happens first. show prepares the
 * command and a fresh TimeoutTask, and scheduleTimeout puts that task on a Timer shared by every
 * DetailScreen. When the timer fires, TimeoutTask queues a DismissTask on the display through
 * callSerially. Both routes reach finish, which advances the prompt and passes the next state to
 * the Navigator.
 */
package app.ui;

import java.util.Timer;
import java.util.TimerTask;

import device.Prompt;
import device.State;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Promptに対応する画面を提供する。
 */

final class DetailScreen extends Form implements CommandListener {

    /** 遷移制御のためNavigator */
    private Navigator navigator;

    /** 本文アイテム */
    private StringItem bodyItem;

    /** 戻るボタンのCommand */
    private Command backCommand = null;

    /** 詳細ノード */
    private Prompt node;

    /** タイムアウトタイマー */
    private static Timer timer = new Timer();

    /** 実際にタイムアウトを待ち受けるタイマータスク */
    private TimerTask timeoutTask = null;

    /**
     * 指定した Navigator に関連づく DetailScreen を構築します。
     * 
     * @param navigator
     *         この画面に対応する Navigator
     */

    public DetailScreen(Navigator navigator) {

        // UIコンポーネントの構築
        super("");

        // Navigatorの設定
        this.navigator = navigator;

        // 詳細テキストアイテムの生成と設定
        this.bodyItem = new StringItem(null, null);
        this.bodyItem.setLayout(Item.LAYOUT_2 + Item.LAYOUT_NEWLINE_AFTER + Item.LAYOUT_LEFT);
        this.append(this.bodyItem);

        // コマンドリスナーの設定
        this.setCommandListener(this);
    }

    /**
     * この DetailScreen に、指定した詳細ノードを表示します。
     * 
     * @param node
     *         詳細ノード
     */

    public final void show(Prompt node) {

        // 詳細ノードの設定
        this.node = node;

        // 戻るボタンの設定
        if (this.backCommand != null) {
            // The command is removed before it is added again at the end, so the form never holds
            // two copies.
            this.removeCommand(this.backCommand);
        }

        // A new Command is made only on the first show or when the default text no longer matches
        // its label; otherwise the old one is reused.
        if (this.backCommand == null || !this.backCommand.getLabel().equals(Prompt.defaultText())) {
            this.backCommand = new Command(Prompt.defaultText(), Command.OK, 0);
        }

        // A TimerTask can be scheduled only once, so each show cancels the previous task, which
        // stops an earlier prompt's timeout from dismissing this one, and makes a new task.
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
        }
        this.timeoutTask = new TimeoutTask(this);
        this.addCommand(this.backCommand);

        // タイトルの設定
        this.setTitle(node.getLabel());

        // メッセージの設定
        this.bodyItem.setText(node.getText());
    }

    /*
     * 戻るボタンが押下されたときのイベント処理を行います。
     */

    public final void commandAction(Command c, Displayable d) {

        if (d == this && c.getCommandType() == Command.OK) {

            // With a timeout, cancel returns true only if the task has not yet run, so finish
            // happens once whether the button or the timer comes first. With -1 the task was never
            // scheduled and cancel would return false, so -1 is tested first.
            if (this.node.getTimeout() == -1 || this.timeoutTask.cancel()) {
                this.finish();
            }
        }
    }

    /**
     * タイムアウトタイマタスクをスケジュールします。
     */

    public final void scheduleTimeout() {

        // ノードに指定されたタイムアウト時間を取得
        long timeout = this.node.getTimeout();

        // A timeout of -1 means none; any other value is passed to Timer.schedule as a delay in
        // milliseconds.
        if (timeout != -1) {

            // タスクスケジュール
            timer.schedule(this.timeoutTask, timeout);
        }
    }

    /**
     * 詳細ノードを終了し、次のノードを表示します。
     */

    private void finish() {

        // 次のノードを取得
        State nextNode = this.node.advance();

        // 次のノードを表示
        this.navigator.showNode(nextNode);
    }

    static void requestDismiss(final DetailScreen screen) {
        // This is reached from the Timer thread, so finish is queued to run through the display's
        // callSerially.
        screen.navigator.getDisplay().callSerially(new DismissTask(screen));
    }

    static void dismissFor(final DetailScreen screen) {
        screen.finish();
    }

}
