package app.ui;

import config.AppConfig;
import device.AsyncState;
import device.ConnectionManager;
import device.MenuState;
import device.Prompt;
import device.StartState;
import device.State;
import platform.DeviceInfo;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * アプリケーションのユーザーインターフェースを制御します。
 * 各設定画面とそれらの遷移管理を行います。
 */

public final class Navigator {

    /** MIDlet */
    private MIDlet midlet;

    /** デバイスの制御を管理する ConnectionManager */
    private ConnectionManager factory;

    /** メニュー画面 */
    private MenuScreen menuScreen;

    /** 進捗画面 */
    private ProgressScreen progressScreen;

    /** 詳細画面 */
    private DetailScreen detailScreen;

    /** ノード起動前のスクリーン */
    private Displayable currentScreen;

    /**
     * 指定したMIDlet と構成オブジェクトに基づき、新しい Navigator を構築します。
     * 
     * @param config
     *         アプリケーションの構成情報
     * @param midlet
     *         このNavigatorが関連づくMIDlet
     */
    public Navigator(AppConfig config, MIDlet midlet) {
        
        // デバイス情報を生成してnavigatorを構築
        this(config, midlet, DeviceInfo.fromMidlet(midlet));
    }

    /**
     * 指定したMIDlet、構成オブジェクト、デバイス情報 に基づき、新しい Navigator を構築します。
     * Navigatorの構築に使用されます。
     * @param config
     *         アプリケーションの構成情報
     * @param midlet
     *         このNavigatorが関連づくMIDlet
     * @param info
     *         このNavigatorが関連づくDeviceInfo
     */
    private Navigator(AppConfig config, MIDlet midlet, DeviceInfo info) {

        // MIDletの設定
        this.midlet = midlet;

        // ConnectionManagerの設定
        this.factory = ConnectionManager.getInstance(config, info);

        // 各種画面の設定
        this.menuScreen = new MenuScreen(this);
        // Each screen is created once and reused for every node of its kind.
        this.progressScreen = new ProgressScreen(this);
        this.detailScreen = new DetailScreen(this);
    }

    /**
     * 構築時に指定されたMIDletに対応する MIDP ディスプレイを取得します。
     * 
     * @return MIDletに対応する MIDP ディスプレイ
     */

    final Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }

    /**
     * ユースケースを開始します。
     * 
     * @param from
     *         ホーム画面にするディスプレイ
     */
    public final void openHome(Displayable from) {
        // fromをcurrentScreenと設定
        this.currentScreen = from;

        // currentScreen must be set before showNode, which returns to it for a code 0 state.
        State home;
        // 現在のノードを取得し、home に格納
        home = this.factory.getCurrentState();
        // home が 起動ノード(コード0)であれば、ユースケースを起動
        if (home.getStateCode() == 0) {
            // Code 0 is treated as a StartState, and begin supplies the state actually shown.
            StartState startState = (StartState) home;
            home = startState.begin();
        }
        // home を表示
        this.showNode(home);
    }

    /**
     * ユースケースを終了します。
     * 
     * @param from
     *         終了時に表示するディスプレイ
     */
    public final void openBack(Displayable from) {
        // 現在のノードを取得
        State start = this.factory.getCurrentState();
        // 現在のノードが起動ノード(コード0)であることを確認
        if (start.getStateCode() == 0) {
            // startをStartStateにキャスト
            StartState startState = (StartState) start;

            // ユースケース終了時に表示するディスプレイのセット
            this.currentScreen = from;

            // ユースケースを終了し、表示
            this.showNode(startState.end());
        }
    }

    /**
     * ユースケースの開始を再開します。
     * 
     * @param from
     *         開始時に表示するディスプレイ
     */
    public final void openNext(Displayable from) {
        // fromをcurrentScreenと設定
        this.currentScreen = from;
        State next;
        // 現在のノードを取得し、next に格納
        next = this.factory.getCurrentState();
        // next が 起動ノード(コード0)であれば、ノードを再開する
        if (next.getStateCode() == 0) {
            // This is the same as openHome, but it calls resume on the start state instead of
            // begin.
            StartState startState = (StartState) next;
            next = startState.resume();
        }
        // next を表示
        this.showNode(next);
    }

    /**
     * 指定したノードをUI画面に表示します。
     * 指定したノードは、構築時に指定された MIDlet に表示されます。
     * 
     * @param node
     *         表示する任意のノード
     */
    final void showNode(State node) {
        // 表示用のDisplayableの指定
        Displayable next = null;
        // State codes map as follows: 0 start, 3 Prompt, 2 AsyncState, 1 MenuState. Each cast
        // below relies on that pairing, and any other code throws.
        if (node.getStateCode() == 0) {
            // 起動ノードの場合、currentScreen で指定された画面へ戻る
            next = this.currentScreen;
        }
        // 指定したノードを詳細画面として表示
        else if (node.getStateCode() == 3) {
            // nodeをPromptにキャスト
            Prompt detailNode = (Prompt) node;
            // 現在表示中のノード情報をdetailScreenにてセット
            this.detailScreen.show(detailNode);
            // detailScreenへの遷移設定
            next = this.detailScreen;
            // This must follow show, which sets the node and creates the fresh TimeoutTask that
            // this schedules.
            this.detailScreen.scheduleTimeout();
            // 指定ノードのサウンド通知の設定
            if (detailNode.getSeverity() == 0) {
                // Severity 0 plays the info sound and 1 the warning sound. Others play nothing.
                AlertType.INFO.playSound(Display.getDisplay(this.midlet));
            }
            else if (detailNode.getSeverity() == 1) {
                AlertType.WARNING.playSound(Display.getDisplay(this.midlet));
            }
        }
        // 指定したノードをプログレス画面として表示
        else if (node.getStateCode() == 2) {
            // nodeをAsyncStateにキャスト
            AsyncState progressNode = (AsyncState) node;
            // 現在表示中のノード情報を設定 progressScreenにてセット
            this.progressScreen.show(progressNode);
            // ProgressScreenへの遷移設定
            next = this.progressScreen;
        }
        // 指定したノードをメニュー画面として表示
        else if (node.getStateCode() == 1) {
            // nodeを MenuStateにキャスト
            MenuState menuNode = (MenuState) node;
            // 現在表示中のノード情報を設定 menuScreenにてセット
            this.menuScreen.show(menuNode);
            // MenuScreenへの遷移設定
            next = this.menuScreen;
        }
        else {
            // 未サポートのノードタイプが指定された場合
            throw new IllegalArgumentException();
        }
        // 次画面への遷移を設定
        Display.getDisplay(this.midlet).setCurrent(next);
    }
}
