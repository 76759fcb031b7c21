package com.rallera;

import android.util.Log;

import com.rallera.activity.BaseTabActivity;
import com.rallera.exception.ApplicationWebException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Publishes data to the webserver. This is singelton. All activities who
 * want to send the data to webserver need to use this class.
 */
public class WebServerPublisher {
	/**
	 * Both values are in milliseconds: 10 s to establish a connection, then up to 20 s of socket
	 * inactivity while waiting for data.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 20000;
	/**
	 * One instance is shared by all callers, and the static httpClient is the one connection pool
	 * they all use. Both are rebuilt after destroyWebServerPubisher.
	 */
	private static WebServerPublisher webServerPublisher = null;
	private static DefaultHttpClient httpClient = null;
	private static int BUFFER_SIZE = 4096;
	/**
	 * When true, the connect methods report success without sending anything.
	 */
	private boolean noNetwork = false;
	/**
	 * With the system property traindiary.server set (e.g. http://127.0.0.1:8080), each request
	 * goes to that server instead: scheme, host and port are replaced, path and query kept.
	 */
	private static String toServer(final String url) {
		final String server = System.getProperty("traindiary.server", "");
		final int pathStart = url.indexOf('/', url.indexOf("//") + 2);
		if (server.length() == 0 || pathStart < 0) {
			return url;
		}
		return server + url.substring(pathStart);
	}

	/**
	 * Creates the shared thread safe http client.
	 */
	private WebServerPublisher(final boolean noNetwork) {
		this.noNetwork = noNetwork;
		httpClient = new DefaultHttpClient();

		final ClientConnectionManager mgr = httpClient.getConnectionManager();
		final HttpParams params = httpClient.getParams();
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(20));
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		// The same params object goes to both the manager and the new client, so the timeouts and
		// the per-route limit set above apply to the client actually used.
		httpClient = new DefaultHttpClient (
				new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);
	}

	/**
	 * This method should be called as <code> WebServerPublisher.getWebServerPublisher()</code>. 
	 * If the noNetwork boolean set to true, it makes sures 
	 * that there is no web interactions ever happen. 
	 * @return WebServerPublisher instance.
	 */
	public static synchronized WebServerPublisher getWebServerPublisher() {
		if (null == webServerPublisher) {
			webServerPublisher = new WebServerPublisher(false);
		}
		return webServerPublisher;
	}
	
	/**
	 * This method should be called as <code> WebServerPublisher.getWebServerPublisher(boolean)</code>. 
	 * The parameter of this method tells whether WebServerPublisher will 
	 * send the request to webserver or do something else.
	 * @param noNetwork If the Boolean passed in is true, it makes sures 
	 * that there is no web interactions ever happen.
	 * @return WebServerPublisher instance.
	 */
	public static synchronized WebServerPublisher getWebServerPublisher(final boolean noNetwork) {
		// The flag only takes effect when this call creates the instance. If one already exists,
		// the argument is ignored; use setNoNetwork to change it afterwards.
		if (null == webServerPublisher) {
			webServerPublisher = new WebServerPublisher(noNetwork);
		}
		return webServerPublisher;
	}

	/**
	 * This shuts down the shared connection pool. The next getWebServerPublisher call builds a new
	 * instance and a new client.
	 */
	public static void destroyWebServerPubisher() {
		if (null != webServerPublisher) {
			httpClient.getConnectionManager().shutdown();
			webServerPublisher = null;
		}
	}

	/**
	 * This method will be called by clients to connect to webserver and get
	 * back the responses.
	 * 
	 * @param url
	 *            the URL of web server
	 * @return whether success or not.
	 * @throws ApplicationWebException
	 */
	public boolean connectToWebServer(final String url)
			throws ApplicationWebException {
		// url must not be null, because trim() is called on it. An empty or whitespace-only URL
		// sends nothing and returns false.
		boolean isSuccess = false;
		if(!this.noNetwork) {
			int closeFlag = 0;
			InputStream is = null;

			Log.d(WebServerPublisher.class.getName(), new Date()
					+ "WebServerPublisher url: " + url);
			if (url.trim().length() > 0) {
				try {
					HttpGet request = new HttpGet(toServer(url));
					HttpResponse httpResponse;
					// if connection is failed first time, try again.
					try {
						// A first IOException gets exactly one more attempt. A second IOException
						// reaches the outer catch and becomes ApplicationWebException.
						httpResponse = httpClient.execute(request);
					} catch (IOException ioe) {
						Log
								.w(WebServerPublisher.class.getName(), ioe
										.getMessage());
						Log.w(WebServerPublisher.class.getName(),
								"Trying again");

						httpResponse = httpClient.execute(request);
					}

					// Any status up to and including 300 counts as success. For example, 200 and
					// 204 pass, while 301, 404 and 500 fail.
					if (httpResponse.getStatusLine().getStatusCode() <= 300) {
						isSuccess = true;
					}
					// Reading the body to its end hands the connection back to the pool.
					EntityUtils.consume(httpResponse.getEntity());
					Log.d(WebServerPublisher.class.getName(),
							"WebServerPublisher finish");
				} catch (IOException ioe) {
					throw new ApplicationWebException(ioe.getMessage());
				} finally {
					if (closeFlag != 0) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * This method will be called by clients to connect to webserver and get
	 * back the responses.
	 * 
	 * @param url
	 *            the URL of web server
	 * @return whether success or not.
	 * @throws ApplicationWebException
	 */
	public boolean connectToWebServerPost(final String url,
			final List<NameValuePair> params) throws ApplicationWebException {
		boolean isSuccess = false;
		// The same threshold of 300 applies here. With noNetwork set, the code is 200, so this
		// returns true. A blank URL leaves the default 500, so this returns false.
		int returnCode = connectToWebServerPostWithReturnCode(url, params);
		if (returnCode <= 300) {
			isSuccess = true;
		}
		System.out.println(new Date() + "WebServerPublisher finish");
		return isSuccess;
	}

	/**
	 * This method will be called by clients to connect to webserver and get
	 * back the responses.
	 * 
	 * @param url
	 *            the URL of web server
	 * @return the HTTP status code of the response.
	 * @throws ApplicationWebException
	 */
	public int connectToWebServerPostWithReturnCode(final String url,
			final List<NameValuePair> params) throws ApplicationWebException {
		// This value is returned unchanged when no request is made because the URL is blank.
		int returnValue = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		Log.d(this.getClass().getName(), "In connectToWebServerPostWithReturnCode method");
		if(!this.noNetwork) {
			int closeFlag = 0;
			InputStream is = null;

			Log.d(WebServerPublisher.class.getName(), new Date()
					+ "WebServerPublisher url: " + url
					+ " params: " + params);
			if (url.trim().length() > 0) {
				try {
					HttpPost request = new HttpPost(toServer(url));
					// The parameters are form-url-encoded into the request body. An encoding
					// failure is an IOException, so it is rethrown as ApplicationWebException.
					request.setEntity(new UrlEncodedFormEntity(params));

					HttpResponse httpResponse;
					// if connection is failed first time, try again.
					try {
						// Only an SSLException causes a second attempt here. Any other IOException
						// goes straight to the outer catch.
						httpResponse = httpClient.execute(request);
						returnValue = httpResponse.getStatusLine().getStatusCode();
					} catch(SSLException e) {
						httpResponse = httpClient.execute(request);
						returnValue = httpResponse.getStatusLine().getStatusCode();
					}
					EntityUtils.consume(httpResponse.getEntity());
					
				} catch (IOException ioe) {
					throw new ApplicationWebException(ioe.getMessage());
				} finally {
					if (closeFlag != 0) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			 returnValue = HttpStatus.SC_OK;
		}
		
		return returnValue;
	}
	
	



	/**
	 * Method convert the stream of data and convert that into byte array and
	 * return the value.
	 * 
	 * @param url
	 *            the string url of an image file.
	 * @param imageArray
	 *            the array the image bytes are written to.
	 * @return the number of bytes read.
	 */
	public int readImage(final String url, final byte[] imageArray)
			throws ApplicationWebException {
		// The response body is copied byte by byte into the caller's array, which must be at least
		// as long as the body. The status code is only logged, so an error body is copied too.
		int count = 0;
		InputStream is = null;
		try {
			HttpGet request = new HttpGet(toServer(url));
			HttpResponse httpResponse = httpClient.execute(request);
			Log.d("Http Status Code ", ""
					+ httpResponse.getStatusLine().getStatusCode());
			is = httpResponse.getEntity().getContent();
			int i = -1;

			while ((i = is.read()) != -1) {
				imageArray[count] = (byte) i;
				count++;
			}

			Log.d(Utils.class.getName(), "URL: " + url);
			Log.d(Utils.class.getName(), "Count: " + count);
		} catch (IOException ioe) {
			throw new ApplicationWebException(ioe.getMessage());
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	/**
	 * This streams url into output and reports progress to activityToCallBack. It returns the last
	 * status code, or 500 if the URL is blank. A transfer that breaks off after writing to output
	 * fails with ApplicationWebException.
	 */
	public int streamLargeFile(final String url, final BufferedOutputStream output,
			long totalSize, BaseTabActivity activityToCallBack) throws ApplicationWebException {
		int returnValue = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		Log.d(this.getClass().getName(), "In streamLargeFile");
		int closeFlag = 0;
		InputStream is = null;
		// Once bytes may have reached output, a failed transfer is not tried again into it.
		boolean isOutputWritten = false;

		Log.d(WebServerPublisher.class.getName(), new Date()
				+ "WebServerPublisher url: " + url);
		if (url.trim().length() > 0) {
			try {
				HttpGet request = new HttpGet(toServer(url));
				HttpResponse httpResponse;

				try {
					try {
						httpResponse = httpClient.execute(request);
						returnValue = httpResponse.getStatusLine()
								.getStatusCode();
						// A status above 202 throws IOException so that the outer catch makes one
						// more attempt. If that attempt also returns above 202,
						// ApplicationWebException carries the code.
						if(returnValue > HttpStatus.SC_ACCEPTED) {
							EntityUtils.consume(httpResponse.getEntity());
							throw new IOException();
						}
						isOutputWritten = true;
						is = writeToOutput(output, httpResponse, totalSize, activityToCallBack);
					} catch(SSLException e) {
						if (isOutputWritten) {
							throw e;
						}
						httpResponse = httpClient.execute(request);
						returnValue = httpResponse.getStatusLine()
								.getStatusCode();
						if(returnValue > HttpStatus.SC_ACCEPTED) {
							EntityUtils.consume(httpResponse.getEntity());
							throw new ApplicationWebException("Web Server return code is "+returnValue);
						}
						isOutputWritten = true;
						is = writeToOutput(output, httpResponse, totalSize, activityToCallBack);
					} 
				} catch (IOException e) {
					if (isOutputWritten) {
						throw e;
					}
					httpResponse = httpClient.execute(request);
					returnValue = httpResponse.getStatusLine()
							.getStatusCode();
					if(returnValue > HttpStatus.SC_ACCEPTED) {
						EntityUtils.consume(httpResponse.getEntity());
						throw new ApplicationWebException("Web Server return code is "+returnValue);
					}
					is = writeToOutput(output, httpResponse, totalSize, activityToCallBack);
				}
			} catch (IOException ioe) {
				throw new ApplicationWebException(ioe.getMessage());
			} finally {
				if (closeFlag != 0) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// is holds the body stream that writeToOutput leaves open. It is closed here once
				// the transfer ends.
				if (null != is) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * The body is copied in BUFFER_SIZE chunks and output is flushed after each one. After each
	 * chunk, the progress percentage is sent as message code 50. Multiplying by 100 before
	 * dividing keeps integer precision: with totalSize 2,000,000 and 500,000 bytes read,
	 * 50,000,000 / 2,000,000 = 25. totalSize must be non-zero, because long division by zero
	 * throws ArithmeticException.
	 */
	private InputStream writeToOutput(final BufferedOutputStream output, final HttpResponse httpResponse,
			long totalSize, BaseTabActivity activityToCallBack) throws IOException {
		InputStream is;
		is = httpResponse.getEntity().getContent();
		final byte[] data = new byte[BUFFER_SIZE];
		int bytesRead;
		long totalBytes = 0;
		while ((bytesRead = is.read(data, 0, data.length)) != -1) {
			output.write(data, 0, bytesRead);
			output.flush();
			totalBytes = totalBytes + bytesRead;
			// report the progress in percent
			activityToCallBack.getCommonViewUpdateHandler().sendMessage(
					Utils.createMessageFromObject(new Long((100*totalBytes)/totalSize),
							50));
		}
		// -1 signals the end of the download
		activityToCallBack.getCommonViewUpdateHandler().sendMessage(
				Utils.createMessageFromObject(new Long((long)-1),
						50));
		// The stream is returned unclosed; the caller closes it.
		return is;
	}
	
	public boolean isNoNetwork() {
		return noNetwork;
	}
	public void setNoNetwork(final boolean noNetwork) {
		this.noNetwork = noNetwork;
	}
}
