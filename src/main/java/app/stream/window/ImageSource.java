/*
 * Minimal view of a video source: a timestamp and a type byte.
 */
package app.stream.window;

public interface ImageSource {
    //タイムスタンプを取得
    long getTimestamp();

    //映像データのタイプを取得
    byte getType();
}
