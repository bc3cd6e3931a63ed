/*
 * Signals an I/O failure caused by exceeding a file size limit, carrying only a message.
 */
package lib.io;

import java.io.IOException;

/**
 * ファイルサイズ限界エラー
 *
 */
public class ExceedLimitException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     */
    public ExceedLimitException(String msg) {
        // The message is passed unchanged to IOException and becomes the detail message.
        super(msg);
    }

}
