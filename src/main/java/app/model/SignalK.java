package app.model;

public interface SignalK {
}
