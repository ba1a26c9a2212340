/*
 * Lists a MenuState's options in an implicit List and turns the select or back command into the
 * next state for the Navigator. show refreshes the title and the items on every call, and replaces
 * the two commands only when their labels change. commandAction then asks the node for the next
 * state, by option index for select or through advance for back.
 */
package app.ui;

import device.MenuState;
import device.State;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * MenuStateに対応する画面を提供する
 */

final class MenuScreen extends List implements CommandListener {

    /** 画面遷移制御 */
    private Navigator navigator;

    /** メニューノード */
    private MenuState node;

    /** 選択ボタンのCommand */
    private Command selectCommand;

    /** 戻るボタンのCommand */
    private Command backCommand;

    /**
     * 指定した Navigator に関連づく MenuScreen を構築します。
     * 
     * @param navigator
     *         この画面に対応する Navigator
     */

    public MenuScreen(Navigator navigator) {

        // UIコンポーネントの構築
        super("", List.IMPLICIT);

        // Navigatorの設定
        this.navigator = navigator;

        // コマンドリスナーの設定
        this.setCommandListener(this);
    }

    /**
     * このMenuScreenに、指定したメニューを表示します。
     * 
     * @param node
     *         メニューノード
     */

    public final void show(MenuState node) {

        // メニューノードの設定
        this.node = node;

        // タイトルの設定
        this.setTitle(node.getLabel());

        // メニュー項目の更新
        this.deleteAll();
        // Items are rebuilt on every show, so list positions match the indexes of getOptions,
        // which select relies on.
        String[] options = node.getOptions();

        for (int i = 0; i < options.length; i++) {
            this.append(options[i], null);
        }

        // 選択ボタンの更新
        if (this.selectCommand == null || !this.selectCommand.getLabel().equals(MenuState.defaultText())) {

            if (this.selectCommand != null) {
                this.removeCommand(this.selectCommand);
            }

            // As the list's select command it fires when an item is chosen in the implicit list,
            // with the item given by getSelectedIndex.
            this.selectCommand = new Command(MenuState.defaultText(), Command.SCREEN, 0);
            this.setSelectCommand(this.selectCommand);
        }

        // 戻るボタンの更新
        if (this.backCommand == null || !this.backCommand.getLabel().equals(node.getBackLabel())) {

            if (this.backCommand != null) {
                this.removeCommand(this.backCommand);
            }

            // BACK with priority 1 ranks after the select command's priority 0.
            this.backCommand = new Command(node.getBackLabel(), Command.BACK, 1);
            this.addCommand(this.backCommand);
        }
    }

    /**
     * 選択ボタンまたは戻るボタンが押されたときのイベント処理を行います。
     */

    public final void commandAction(Command c, Displayable d) {

        State nextNode = null;
        int index;

        // 戻るボタンが押された場合
        if (c == this.backCommand) {
            nextNode = this.node.advance();

            // 選択ボタンが押された場合
        } else if (c == this.selectCommand && (index = this.getSelectedIndex()) >= 0) {
            nextNode = this.node.select(index);
        }

        // A null next state leaves the current screen showing.
        if (nextNode != null) {
            this.navigator.showNode(nextNode);
        }
    }
}
