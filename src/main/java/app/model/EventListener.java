package app.model;

public interface EventListener {
	public abstract void onEvent1();
	public abstract void onEvent2();
	public abstract void onEvent3();
	public abstract void onEvent4();
	public abstract void onEvent5();
	public abstract void onEventText(String text);
}
