package com.rallera;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This reads single entries from a zip archive stored under Traindiary/files on external storage.
 */
public class ZIPFileAccessManager {

	private ZipFile zipFile = null;
	private String zipFileName = null;

	public ZIPFileAccessManager(final String zipFileName) 
		throws FileNotFoundException{
		this.zipFileName = zipFileName;
		this.getZipFile(zipFileName);
	}

	/**
	 * This throws FileNotFoundException when external storage is not readable or the file cannot
	 * be opened as a zip. If the file is not readable, it returns quietly and zipFile stays null.
	 */
	private void getZipFile(final String zipFileName) 
	throws FileNotFoundException {
		// Please do not create the ZipFile here unless you are very sure that there is a file.
		String state = Environment.getExternalStorageState();
		// this checks to see if we can read the files on the sdcard
		if (Environment.MEDIA_MOUNTED.equals(state) || 
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// The name is trimmed, so " maps.zip " resolves to <external
			// storage>/Traindiary/files/maps.zip.
			String fileNameToRead = Environment.getExternalStorageDirectory()+
			"/Traindiary/files/"+zipFileName.trim();
			File fileNameFile = new File(fileNameToRead);
			// Now check whether this file exists or not
			if(fileNameFile.canRead()) {
				// Now this file is available, open it
				try {
					this.zipFile = new ZipFile(fileNameFile);
				} catch (IOException e) {
					Log.w(ZIPFileAccessManager.class.getName(), 
							"Error occurred while opening zip file "+zipFileName);
					e.printStackTrace();
					throw new FileNotFoundException();
				}
			}
		} else {
			throw new FileNotFoundException();
		}
	}

	/**
	 * this method reads a certain entry from the zipped file whose path is given by
	 * and returns the no of bytes read and save the read data in the byte array.
	 * If the passed in buffer is null or empty, then this method does not do anything
	 * @param path
	 * @param buffer
	 * @return the number of bytes read, or -1 if nothing was read
	 */
	public int readZipEntity(final String path, byte[] buffer) {
		// The result stays -1 when no archive is open, the buffer is null or empty, the entry is
		// missing, or an IOException occurs.
		int returnBufferLength = -1;
		if(this.zipFile == null) {
			Log.i(SDCardAccessManager.class.getName(), 
					"ZipFile is null, can not read local maps");
		} else if(buffer==null || buffer.length <= 0) {
		} else {
			BufferedInputStream bis = null;
			try {
				if(this.zipFile == null) {
					this.getZipFile(this.zipFileName);
				}
				ZipEntry staticMapTile = this.zipFile.getEntry(path);
				if(staticMapTile != null) {
					bis = new BufferedInputStream(
							this.zipFile.getInputStream(staticMapTile));
					// This is one read call. It returns at most buffer.length bytes and is not
					// guaranteed to fill the buffer, even when the entry is longer.
					returnBufferLength = bis.read(buffer);
				} else {
					Log.i(ZIPFileAccessManager.class.getName(), 
							"Can not read zip entry with the path: "+path);
				}
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return returnBufferLength;
	}
	
	/**
	 * Does nothing when no archive was opened.
	 */
	public void close() {
		if(zipFile != null) {
			try {
				this.zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
