/*
 * Declares the calls made to the PC's web service. Each sends one string argument and returns the
 * reply as a string. Only webService also takes a time-out, and every call declares
 * ConnectionFailedException.
 */
package com.prirotia.holyrics.webservice;

public interface IHolyricsWS {

    String getSharedFiles(String xmlData) throws ConnectionFailedException;

    String sendSharedFiles(String xmlData) throws ConnectionFailedException;

    String initRemoteControl(String xmlData) throws ConnectionFailedException;

    String changeRemoteControlIndex(String xmlData) throws ConnectionFailedException;

    String getStreaming(String xmlData) throws ConnectionFailedException;

    String getPlaylist(String xmlData) throws ConnectionFailedException;

    String webService(String xmlData, int timeOut) throws ConnectionFailedException;
}
