/*
 * A callback class whose six hooks are empty, so a subclass overrides only the events it needs.
 */
package com.cylazo.service.hwr.common;

public class OnConnectionChangedListener {
    public void onSessionCreated(){
    } 
    public void onSessionTerminated(){
    } 
    public void onSessionFailed(int exception){
    } 
    public void onConnected(){
    }
    public void onDisconnected(){
    }
    public void onConnectionFailed(){
    } 
}
