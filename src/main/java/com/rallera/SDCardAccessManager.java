/*
 * Reads and writes files under the external storage root through one lazily created shared
 * instance. Each method checks the storage state first, then appends the given name directly to
 * the storage directory string, so names must begin with a separator. writeFile creates the parent
 * directories and a new file and refuses when the file already exists, while getWriteOutputStream
 * reuses an existing file and hands back an open stream. Failures are logged or printed and
 * reported as -1, false or null rather than thrown.
 */
package com.rallera;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDCardAccessManager {
	private SDCardAccessManager() {
	}
	
	private static SDCardAccessManager sdCardAccessManager = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SDCardAccessManager getSDCardManager() {
		if (sdCardAccessManager == null) {
			sdCardAccessManager = new SDCardAccessManager(); 
		}
		return sdCardAccessManager;
	}
	
	
	/**
	 * Returns the count from a single read call, so at most byteBuffer.length bytes arrive and a
	 * longer file is read only in part; an empty file, a null or empty buffer, unmounted media or
	 * an unreadable file all give -1.
	 */
	public int readFile(String fileNameToRead, byte[] byteBuffer){
		int returnBufferLength = -1;
		if ((byteBuffer != null) && (byteBuffer.length > 0)) {
			
			String state = Environment.getExternalStorageState();

		    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        
				// With a root of "/sdcard", the name "/data.bin" gives "/sdcard/data.bin", but
				// "data.bin" gives "/sdcarddata.bin".
				String fullPathToRead = Environment.getExternalStorageDirectory().toString() + fileNameToRead;
				File fileNameFile = new File(fullPathToRead);
				if ( fileNameFile.canRead() ){
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(fileNameFile);
						returnBufferLength =  fis.read(byteBuffer);
					} catch (FileNotFoundException e1) {
				    	e1.printStackTrace();
				    } catch (IOException ioe ){
				    	ioe.printStackTrace();
				    } finally {
				    	if (fis != null) {
				    		try {
				    			fis.close();
				    		} catch (IOException e) {
				    			e.printStackTrace();
				    		}
				    	}
				    }
				}
				else{
					Log.i(SDCardAccessManager.class.getName(), "Can not read file " + fullPathToRead); 
				}
		    }
			
		}
		
		return returnBufferLength;
	}
	
	/**
	 * A null array throws NullPointerException here, before any storage check.
	 */
	public boolean writeFile(String dataFileToSave, byte[] dataArray){
		return writeFile(dataFileToSave, dataArray, 0, dataArray.length);
	}
	
	public boolean writeFile(String dataFileToSave, byte[] dataArray, int offset, int length){
		boolean returnCode = false;
		
		String state = Environment.getExternalStorageState();
	    
	    // Read-only media is rejected here, so the method returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			String fileNameToSave = Environment.getExternalStorageDirectory().toString() + dataFileToSave;
			File fileNameFile = new File(fileNameToSave);
			boolean isFileCreated = true;
			//Try creating file, only if don not exist
			try {
				//check if the directory exists, if not create it
				this.createDirIfNotExists(fileNameFile);
				// createNewFile returns false for an existing file, so writeFile never overwrites
				// one and returns false; an IOException is only printed, and the canWrite check
				// decides what happens next.
				isFileCreated = fileNameFile.createNewFile();
				if (!isFileCreated){
					Log.w(SDCardAccessManager.class.getName(), " File creation failed for the file " + fileNameToSave);
					return false;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} 
			
			if ( fileNameFile.canWrite() ){
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(fileNameFile);
					// An offset and length outside the array throw IndexOutOfBoundsException,
					// which no catch below handles.
					fos.write(dataArray, offset,length);
					fos.flush();
					returnCode = true;
				} catch (FileNotFoundException e1) {
				    	e1.printStackTrace();
				} catch (IOException ioe ){
				    	ioe.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			else{
				Log.i(SDCardAccessManager.class.getName(), "File " + fileNameToSave + " can not be written"); 
			}
	         
	    }
	    return returnCode;
	}
	
	public BufferedOutputStream getWriteOutputStream(String dataFileToSave) {
		BufferedOutputStream fos = null;
		
		String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	Log.i(SDCardAccessManager.class.getName(), "Media is writable"); 
	    	
			String fileNameToSave = Environment.getExternalStorageDirectory().toString() + dataFileToSave;
			File fileNameFile = new File(fileNameToSave);
			boolean isFileCreated = true;
			//Try creating file, only if don not exist
			try {
				// No parent directories are created here, so a missing directory ends in a printed
				// IOException, a failed canWrite and a null result.
				isFileCreated = fileNameFile.createNewFile();
				if (!isFileCreated){
					Log.i(SDCardAccessManager.class.getName(), " File " + fileNameToSave + " already exists, continue");
				}
				else {
					Log.i(SDCardAccessManager.class.getName(), "File " + fileNameToSave + " has been created successfully" );
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} 
			
			if ( fileNameFile.canWrite() ){
				try {
					// The stream is opened without append, so existing content is truncated; the
					// caller must close it so buffered bytes reach the file.
					fos = new BufferedOutputStream( new  FileOutputStream (fileNameFile));
				} catch (FileNotFoundException e1) {
				    	e1.printStackTrace();
				}
			}
			else{
				Log.i(SDCardAccessManager.class.getName(), "File " + fileNameToSave + " can not be written"); 
			}
	         
	    }
	    return fos;
	}
	
	
	public  void createDirIfNotExists(File file ) {
		// mkdirs runs inside the log argument for its side effect and logs false when the
		// directories already exist.
		Log.i(SDCardAccessManager.class.getName(), "file.getParentFile().mkdirs() " + file.getParentFile().mkdirs()); 
	}
	
	
}
