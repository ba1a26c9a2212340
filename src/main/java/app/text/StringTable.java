/*
 * Holds a table of strings read from a classpath text resource, one entry per non-empty line, and
 * formats entries by filling numbered %n slots with arguments. getInstance loads the table on
 * first use through load. load picks the resource named by the static locale field, or the en-US
 * one if none is set, reads it with readResource and readStream, and splits it with splitLines
 * into an array indexed by entry number. setLocale checks that the locale's resource exists,
 * stores its resource name in the static field and reloads this instance's array, so later get and
 * format calls return the new locale's text.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文字列テーブル
 */
public final class StringTable {

    /** 現在のロケールのリソース名 */
    private static String locale = null;

    /** バンドル名 */
    private static String bundleName = null;

    /** 唯一のインスタンス */
    private static StringTable instance;

    /** 文字列の配列 */
    private String[] strings;

    /**
     * コンストラクタ
     *
     * @param strings
     *            文字列の配列
     */
    private StringTable(String[] strings) {
        this.strings = strings;
    }

    /**
     * テーブル内の文字列を取得し、パラメータで指定した文字列を含めます。
     *
     * @param type
     *            テーブル内のインデックス。
     * @param args
     *            スロットに挿入するパラメータ文字列。
     *            nullの場合、文字列にスロットがあると例外が発生します。
     * @return 指定したスロットに挿入された文字列。
     *         テーブルの範囲外が指定されたら、nullを返します。
     */
    public final String format(int type, Object[] args) {

        // 範囲のチェック
        if (type < 0 || type >= strings.length) {
            return null;
        }

        // フォーマット済みの文字列
        StringBuffer buffer = new StringBuffer();

        // 対応するロケールの文字列を取得
        String string = strings[type];
        if (string == null) {
            return null;
        }

        // テーブルの文字列を解析
        for (int i = 0; i < string.length(); i++) {
            // The index i is also advanced inside the escape and slot branches, so each pass of
            // the loop consumes a whole escape or slot rather than one character.
            char c = string.charAt(i);

            // エスケープ文字
            if (c == '\\') {
                // A backslash copies the next character literally, so "\%" outputs "%" instead of
                // starting a slot, and the extra i++ keeps the loop from reading that character
                // again.
                i++;
                buffer.append(string.charAt(i));

                // スロット % として解析
            } else if (c == '%') {
                // The digits after % are gathered, and i moves with j so that the loop's own i++
                // lands just past the last digit; for "a%12b", i is at 1 on '%', ends at 3, and
                // the loop resumes at 4 on 'b' with slot 12.
                StringBuffer slot = new StringBuffer();
                int j = i + 1;
                while (j < string.length() && Character.isDigit(c = string.charAt(j))) {
                    slot.append(c);
                    i++;
                    j++;
                }

                // スロット番号をパース
                int slotNumber = Integer.parseInt(slot.toString());

                // パラメータを挿入（配列外をチェック）
                if (args == null) {
                    throw new ArrayIndexOutOfBoundsException();
                } else {
                    // Slot numbers are zero-based indexes into args, and
                    // StringBuffer.append(Object) writes a null element as "null"; for "%0 of %1"
                    // with {3, 5} the result is "3 of 5".
                    buffer.append(args[slotNumber]);
                }

                // 通常文字を追加
            } else {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    /**
     * テーブルの文字列を取得します。
     *
     * @param type
     *            テーブルのインデックス
     * @return 指定したテーブルの内容。範囲外が指定された場合、null。
     */
    public final String get(int type) {
        // The cast selects the Object[] overload, because a bare null would be ambiguous between
        // the Object[] and int[] overloads.
        return format(type, (Object[]) null);
    }

    /**
     * テーブル内の文字列を取得し、パラメータで指定したメッセージを各スロットに挿入します。
     *
     * @param type
     *            テーブルのインデックス。
     * @param args
     *            スロットに挿入するパラメータメッセージ。
     * @return 指定したスロットに挿入された文字列。
     */
    public final String format(int type, int[] args) {
        Object[] slots = null;

        // パラメータを表す配列
        slots = new Object[args.length];

        // 配列の各要素にargsから値を設定
        for (int i = 0; i < args.length; i++) {
            // Each int is boxed so the Object[] overload can append its decimal text, e.g. {7}
            // fills %0 with "7"; args must not be null because args.length is read.
            slots[i] = new Integer(args[i]);
        }

        // 文字列テーブルから文字列を取得
        return format(type, slots);
    }

    /**
     * 文字列テーブルの唯一のインスタンスを取得します。
     *
     * @return 文字列のget/format操作を提供する、StringTableオブジェクト。
     */
    public static StringTable getInstance() {
        // The table is built on the first call and the same instance is returned afterwards;
        // setLocale changes that instance's array in place rather than replacing it.
        if (instance == null) {
            instance = load();
        }

        return instance;
    }

    /**
     * JARからテーブルをロードします。
     *
     * @return ロードした文字列テーブルを含む、StringTableオブジェクト。
     */
    private static StringTable load() {
        String resName;
        String content;
        String[] strings;

        try {

            // A value set by setLocale is already a full resource name, so it is used as is;
            // otherwise the en-US resource is the default.
            resName = StringTable.locale;
            if (resName == null) {
                resName = StringTable.resourceName("en-US");
                resName = resName.replace('_', '-');
            }

            // A null charset makes readStream decode with the platform default encoding.
            content = StringTable.readResource(resName, null);

            // Starting at offset 0 with count 0 means entry i is the (i+1)th non-empty line, so
            // blank lines take no index.
            strings = StringTable.splitLines(content, 0, 0);

            return new StringTable(strings);

        } catch (IOException e) {
            // Any read failure, including a missing resource, becomes an unchecked exception, so
            // getInstance needs no throws clause.
            throw new RuntimeException();
        }
    }

    /**
     * 行で分割し、行末の'\r'を除いた各行から文字列の配列を作成します。 空行は無視されます。
     *
     * @param strings
     *            入力文字列。
     * @param off
     *            この文字列の現在のオフセット
     * @param count
     *            これまでに見つかった空でない行の数。
     * @return 空行を除いた文字列の配列。
     */
    private static final String[] splitLines(String strings, int off, int count) {
        String line;
        String[] result;

        int len;
        int lineLength;
        char c;
        char prev;

        // Base case: past the end, the array is sized by the number of non-empty lines counted on
        // the way down, and the returning calls fill it from the back.
        if (off >= strings.length()) {
            return new String[count];
        }

        len = 0;
        prev = '\0';
        // len counts the characters up to but not including '\n', and prev keeps the last of them
        // so that a CRLF ending can be trimmed.
        for (int i = off; i < strings.length(); i++) {
            if ((c = strings.charAt(i)) == '\n') {
                break;
            }

            prev = c;
            len++;
        }

        lineLength = len;
        // For "ab\r\n" len is 3 and lineLength is 2, so the '\r' is dropped but the next offset
        // still skips all four characters.
        if (prev == '\r') {
            lineLength--;
        }

        if (lineLength > 0) {
            count++;
        }

        // The next line starts after the '\n'. Because count already includes this line,
        // result[count - 1] is its slot; for "a\n\nb" the base call allocates 2, "b" goes to [1]
        // and "a" to [0]. The recursion is one level deep per line.
        result = splitLines(strings, off + len + 1, count);

        if (lineLength > 0) {
            line = strings.substring(off, off + lineLength);

            result[count - 1] = line.intern();
        }

        return result;
    }

    /** Class.forName("app.text.StringTable")の結果を保持する */
    private static Class anchorClass = null;

    /**
     * ストリームからインポートしたデータを含むStringのインスタンスを取得します。
     *
     * @param name
     *            パスからの、ファイルの名前。
     * @param charsetName
     *            キャラクタセットの名前。 nullの場合、プラットフォームdefaultが使用されます。
     * @return ファイルの内容。
     * @throws IOException
     *             I/Oのエラーが発生した場合。
     */
    private static String readResource(String name, String charsetName) throws IOException {
        // A name starting with "/" is resolved from the classpath root by
        // Class.getResourceAsStream; the anchor class is looked up once and cached in a static
        // field.
        InputStream inputStream;
        String result;

        inputStream = null;

        // アンカークラスをロード
        if (StringTable.anchorClass == null) {
            StringTable.anchorClass = StringTable.loadClass("app.text.StringTable");
        }

        inputStream = StringTable.anchorClass.getResourceAsStream(name);

        if (null == inputStream) {
            // A missing resource comes back as null, which is turned into an IOException here and
            // then into a RuntimeException in load.
            throw new IOException();
        }

        result = StringTable.readStream(inputStream, charsetName);

        try {
            inputStream.close();
        } catch (IOException e) {
            // No Operation.
        }

        return result;
    }

    /**
     * InputStreamを読み取って、その内容をStringオブジェクトとして返します。
     *
     * @param inputStream
     *            読み取るストリーム。
     * @param charsetName
     *            キャラクタセットの名前。 nullの場合、プラットフォームdefaultが使用されます。
     * @return 指定したInputStreamの内容。
     * @throws IOException
     *             I/Oのエラーが発生した場合。
     */
    private static String readStream(InputStream inputStream, String charsetName) throws IOException {
        byte[] result;
        int c;
        int len;

        result = new byte[1024];
        len = 0;

        // 文字ストリームを読み取り
        while ((c = inputStream.read()) > 0) {
            // The buffer starts at 1024 bytes and grows by 512 when full, keeping what was already
            // read; for example, the 1025th byte grows it to 1536.
            if (len >= result.length) {
                int increment;
                byte[] newResult;

                increment = 512;
                newResult = new byte[result.length + increment];
                System.arraycopy(result, 0, newResult, 0, result.length);
                result = newResult;
            }

            result[len++] = (byte) c;
        }

        inputStream.close();

        if (charsetName == null) {
            // Only the first len bytes are decoded, not the unused tail of the buffer.
            return new String(result, 0, len);
        } else {
            return new String(result, 0, len, charsetName);
        }
    }

    /**
     * 指定したロケール用のリソース名を返します。
     *
     * @param locale
     *            対応するロケール名。
     * @return 対応するStringTableロケールの、パスからのリソースの名前。
     */
    private static String resourceName(String locale) {
        // For example, "en-US" gives "/zc-en-US.txt".
        return "/zc-" + locale + ".txt";
    }

    /**
     * 現在のロケールを指定したロケールに設定します。
     *
     * @param locale
     *            ロケールの名前。
     * @throws IllegalArgumentException
     *             指定したロケールがサポートされていない場合。
     */
    public final void setLocale(String locale) {
        boolean supported = false;

        // アンカークラスをロード
        if (StringTable.anchorClass == null) {
            StringTable.anchorClass = StringTable.loadClass("app.text.StringTable");
        }

        // Support is checked only by whether the resource can be opened; it is closed straight
        // away without being read.
        InputStream resource = StringTable.anchorClass.getResourceAsStream(StringTable.resourceName(locale));
        supported = resource != null;
        if (supported) {
            try {
                resource.close();
            } catch (IOException e) {
                // No Operation.
            }
        }

        if (!supported) {
            // An unsupported locale throws before any field is changed, so the current table stays
            // in use.
            throw new IllegalArgumentException();
        }

        // The static field stores the resource name rather than the locale name, which is the form
        // load expects.
        StringTable.locale = StringTable.resourceName(locale);

        // Only the newly loaded array is kept, replacing this instance's strings in place.
        strings = load().strings;
    }

    /**
     * 指定したクラスをロードします。
     *
     * @param name
     *            クラス名。
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrowing as an Error means callers of the static loaders need no catch clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
