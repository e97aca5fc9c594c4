package app.room.handlers;

public interface EmojiSelectionListener {
    public void onEmojiSelected(String emojiCode);
    public void onReachBottom();
}
