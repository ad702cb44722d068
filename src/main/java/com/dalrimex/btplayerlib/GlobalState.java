/*
 * Holds state in memory on the Application object for as long as the process runs, without
 * persisting it. That state is a stream ServerSocket, the current song, a duration, a connectedTo
 * string, an app package name and a free flag. Each value is read and written through a plain
 * getter and setter pair. isFree starts true, while the other fields stay null or 0 until set.
 */
package com.dalrimex.btplayerlib;

import android.app.Application;

import com.dalrimex.btplayerlib.stream.ServerSocket;

public class GlobalState extends Application {
	private ServerSocket serverSocket;
	private String currentSong;
	private String appPackage;
	private int duration;
	private String connectedTo;
	private boolean isFree=true;
	
	public ServerSocket getServerSocket() {
		return serverSocket;
	}
	public void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}
	public String getCurrentSong() {
		return currentSong;
	}
	public void setCurrentSong(String currentSong) {
		this.currentSong = currentSong;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public String getConnectedTo() {
		return connectedTo;
	}
	public void setConnectedTo(String connectedTo) {
		this.connectedTo = connectedTo;
	}
	public String getAppPackage() {
		return appPackage;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public boolean isFree() {
		return isFree;
	}
	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

}
