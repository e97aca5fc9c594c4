package app.model;

public interface SignalX {
}
