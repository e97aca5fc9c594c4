package app.model;

/**
 * Marker type of the state a short url request chain carries (WelvorixLogic.ShortUrlState). It
 * declares no methods.
 */
public interface ShortUrlListener {
}
