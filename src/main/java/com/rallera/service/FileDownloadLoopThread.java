/*
 * Downloads named map files on a background thread with its own message loop, one file per
 * message, into a fixed storage folder. Callers get the shared instance from the static accessors,
 * start it, then post messages to mHandler. mHandler is set only inside run, so it stays null
 * until the thread has started and built its looper. Outcomes and errors go back through the
 * callback activity's common view update handler.
 */
package com.rallera.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rallera.SDCardAccessManager;
import com.rallera.Utils;
import com.rallera.WebServerPublisher;
import com.rallera.activity.BaseTabActivity;
import com.rallera.exception.ApplicationWebException;

import java.io.BufferedOutputStream;

public class FileDownloadLoopThread extends Thread {

	/**
	 * The trimmed filename is appended as is, so "a.map" requests this prefix followed by a.map.
	 */
	public static final String URL_PREFIX = "https://maps.example/traingdiary/getLocalMaps?file_name=";
	public static final String ROOT_OF_MAPTILES = "/Traindiary/files/";

	public static final int DOWNLOAD_FILE = 1;
	private BaseTabActivity activityToCallBack = null;
	public Handler mHandler;

	private static FileDownloadLoopThread fileDownloadLoopThread = null;
	
	/**
	 * Creates the shared instance only on the first call; later calls return it and ignore the
	 * argument, so callbacks keep going to the first activity given.
	 */
	public static FileDownloadLoopThread getFileDownloadLoopThread(BaseTabActivity activityToCallBack) {
		if (fileDownloadLoopThread == null) {
			fileDownloadLoopThread = new FileDownloadLoopThread(activityToCallBack);
		}
		return fileDownloadLoopThread;
	}
	
	/**
	 * Always replaces the shared reference with a fresh thread for the given activity; an earlier
	 * thread is not stopped here.
	 */
	public static FileDownloadLoopThread getNewFileDownloadLoopThread(BaseTabActivity activityToCallBack) {
		fileDownloadLoopThread = null;
		fileDownloadLoopThread = new FileDownloadLoopThread(activityToCallBack);
		return fileDownloadLoopThread;
	}
	
	/**
	 * Clears only the static reference; this thread's looper keeps running until it gets a -1
	 * message.
	 */
	public void destroyFileDownloadLoopThread() {
		if (fileDownloadLoopThread != null) {
			fileDownloadLoopThread = null;
		}
	}
	
	private FileDownloadLoopThread(BaseTabActivity activityToCallBack) {
		this.activityToCallBack = activityToCallBack;
	}
	
	public void run() {	
		// prepare must come before the Handler is created so the Handler binds to this thread's
		// looper; loop then blocks until quit.
		Looper.prepare();
		mHandler = initHandle();
		Log.d(FileDownloadLoopThread.class.getName(),"Before Looper.loop()");
		Looper.loop();
		Log.d(FileDownloadLoopThread.class.getName(),"After Looper.loop()");
	}

	Handler initHandle() {
		return new Handler() {
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
					// -1 terminates the looper
					case -1: 
						Looper.myLooper().quit();
						break;
					
					default:
						// Any what other than -1 is a download; msg.obj must be a String, trimmed
						// so " a.map " saves to /Traindiary/files/a.map.
						String filename = ((String) msg.obj).trim();
						WebServerPublisher webPublisher = WebServerPublisher.getWebServerPublisher();
						String remoteUrl = URL_PREFIX + filename;
						BufferedOutputStream fileOutputStream = SDCardAccessManager.getSDCardManager().getWriteOutputStream(ROOT_OF_MAPTILES + filename);
						if (fileOutputStream == null) {
							// -2: file cannot be saved
							activityToCallBack.getCommonViewUpdateHandler().sendMessage(
								Utils.createMessageFromObject(new Integer(-2), -2));	
						} else {
							try {
								// msg.what and the activity are passed on, so the code the sender
								// chose travels with the stream.
								webPublisher.streamLargeFile(remoteUrl, fileOutputStream, msg.what, activityToCallBack);
							} catch (ApplicationWebException e) {
								e.printStackTrace();
								// -1: download over the network failed
								activityToCallBack.getCommonViewUpdateHandler().sendMessage(
									Utils.createMessageFromObject(new Integer(-1), -1));	
							}
						}
						break;
				}			
			}
		};		
	}
}
