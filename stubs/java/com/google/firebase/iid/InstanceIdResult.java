/*
 * Stand-in for Firebase Instance ID's result (see FirebaseInstanceId).
 */
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult also declares getId, which this stub lacks.
 */
public interface InstanceIdResult {

    String getToken();
}
