/*
 * Immutable named location: latitude and longitude as doubles and an accuracy as a float, all
 * fixed at construction.
 */
package app.stream.file;

public class LocationData {

    public final String name;
    public final double latitude;
    public final double longitude;
    public final float accuracy;

    public LocationData(String name, double latitude, double longitude, float accuracy) {

        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
