/*
 * Shows an AsyncState as a title, a message and an indefinite running gauge, and moves on when the
 * state reports it is ready. show registers this screen as the node's listener. The listener
 * callbacks do no UI work directly: they queue TextSetter and ShowNodeTask on the display with
 * callSerially. The cancel command, added only while the node has pending work, advances the node
 * directly and shows the result.
 */
package app.ui;

import device.AsyncState;
import device.DeviceListener;
import device.State;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 *　AsyncStateに対応する画面を提供する。
 */

final class ProgressScreen extends Form implements DeviceListener, CommandListener {

    /** 画面遷移制御 */
    private Navigator navigator;

    /** メッセージアイテム */
    private StringItem messageItem;

    /** プログレスバー */
    private Gauge progressGauge;

    /** プログレスノード */
    private AsyncState node;

    /** 中断ボタンのCommand */
    private Command actionCommand;

    /**
     * 指定した Navigator に関連づく ProgressScreen を構築します。
     * 
     * @param navigator
     *         この画面に対応する Navigator
     */

    public ProgressScreen(Navigator navigator) {

        // UIコンポーネントの構築
        super("");

        // Navigatorの設定
        this.navigator = navigator;

        // メッセージアイテムの生成と設定
        this.messageItem = new StringItem(null, null);
        this.messageItem.setLayout(Item.LAYOUT_2 + Item.LAYOUT_NEWLINE_AFTER + Item.LAYOUT_LEFT);
        this.append(this.messageItem);

        // プログレスバーの生成と設定
        this.progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        this.progressGauge.setLayout(Item.LAYOUT_2 + Item.LAYOUT_EXPAND + Item.LAYOUT_BOTTOM
                + Item.LAYOUT_CENTER);
        this.append(this.progressGauge);

        // コマンドリスナーの設定
        this.setCommandListener(this);
    }

    /**
     * この ProgressScreen に、指定したプログレスノードを表示します。
     * 
     * @param node
     *         プログレスノード
     */

    public final void show(AsyncState node) {

        // プログレスノードの設定
        this.node = node;

        // タイトルの設定
        this.setTitle(node.getLabel());

        // 中断ボタンの更新
        if (this.actionCommand != null) {
            // The command is always removed first and added back only if hasPending is true, so a
            // node without pending work shows no cancel command.
            this.removeCommand(this.actionCommand);
        }

        // The Command is reused unless the default text has changed since it was made.
        if (this.actionCommand == null || !this.actionCommand.getLabel().equals(AsyncState.defaultText())) {
            this.actionCommand = new Command(AsyncState.defaultText(), Command.CANCEL, 1);
        }

        if (node.hasPending()) {
            this.addCommand(this.actionCommand);
        }

        // デバイスリスナーの設定
        node.setListener(this);
    }

    /*
     * メッセージアイテムのテキストを設定します。
     */

    public final void onNameChanged(String name) {

        // TextSetterで、OSのUIスレッドにより安全にテキストを設定
        Display display = this.navigator.getDisplay();
        Runnable call = new TextSetter(this, name);
        display.callSerially(call);
    }

    /*
     * 次のノードへ遷移します。
     */

    public final void onDeviceReady(AsyncState device) {

        // 次のノードを取得
        State nextNode = this.node.getResult();

        // ShowNodeTaskで、OSのUIスレッドにより安全に次のノードを表示
        Display display = this.navigator.getDisplay();
        // The next state comes from the node stored by show, not from the device argument.
        Runnable call = new ShowNodeTask(this, nextNode);
        display.callSerially(call);
    }

    /*
     * 中断ボタンが押されたときのイベント処理を行います。
     */

    public final void commandAction(Command c, Displayable d) {

        State nextNode = null;

        if (c == this.actionCommand) {
            nextNode = this.node.advance();
        }

        // 次のノードを表示
        if (nextNode != null) {
            this.navigator.showNode(nextNode);
        }
    }

    /**
     * These static accessors let TextSetter and ShowNodeTask reach private fields of the screen.
     */
    static StringItem getMessageItem(final ProgressScreen screen) {
        return screen.messageItem;
    }

    static Navigator getNavigator(final ProgressScreen screen) {
        return screen.navigator;
    }
}
