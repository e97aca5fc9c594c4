package app.model;

/**
 * 画像読み込みの終了を表す
 * 
 */
public interface BinaryListener {

	/** byte取得が終了したことを表す */
	public abstract void onBytes(byte[] loaded);
	
}
