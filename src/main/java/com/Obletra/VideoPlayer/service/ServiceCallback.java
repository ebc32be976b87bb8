/*
 * Receives the single result of an asynchronous service request.
 */
package com.Obletra.VideoPlayer.service;

public interface ServiceCallback<T> {

    public void onServiceEvent(T serviceEventArgs);

}
