/*
 * Stand-in for Google Play services' API handle (play-services-base, whose client needs Google Play
 * services): names an API of this machine and the system service it runs on (see GoogleApiClient).
 */
package com.google.android.gms.common.api;

public final class Api {

    final String name;
    final String systemService;

    public Api(String name, String systemService) {
        this.name = name;
        this.systemService = systemService;
    }
}
