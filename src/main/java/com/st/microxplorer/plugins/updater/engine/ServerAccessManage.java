/*
 * Downloads update files over HTTP(S), or over FTP with an empty login, through the proxy chosen
 * in the user preferences, and reports progress as PropertyChangeSupport events. An HTTP download
 * writes a sibling ".tmp" file and resumes from that file's length with a Range header. It retries
 * once on a retryable error when enabled, follows up to four redirects, and hashes the whole file
 * with MD5 before renaming it into place. Each HTTP request reloads the preferences and rewrites
 * JVM-wide proxy properties and the default Authenticator. Results come back as integer codes,
 * while the last message, open error code and digest stay in fields for the getters. FTP use needs
 * openFtpConnexion, then readFtpFile, then closeFtpConnexion.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.gui.ProgressBarDialog;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;

import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* 
 * 
 * Manage File transfers from / to Server (ftp or http)
 * 
 */


public class ServerAccessManage implements EngineConstants , GuiConstants {

		static final Logger log = LogManager.getLogger(ServerAccessManage.class.getName());
		/* HTTP ACCESS */
		public static File tempFile;
	 
		/**
		 * Header name and value that setConnectionProperties adds to every HTTP request.
		 */
		private static final String MX_BROWSER_HTTP_AGENT = "User-Agent";
	    private static final String MX_BROWSER_AGENT_ID   = "STM32CubeMX/6.x";
	    
	    /**
	     * JVM property that defineProxy sets to true only in system proxy mode, and to false in
	     * the manual and no-proxy modes.
	     */
	    private static final String PROPERTY_SYSTEM_PROXY = "java.net.useSystemProxies";
	    
	    /* HTTP/FTP SETTINGS */
		
		private UserPreferencesManager userPreferencesMgr;
		/**
		 * Created by openFtpConnexion, which first disconnects any earlier client; readFtpFile and
		 * closeFtpConnexion act on it only while it is connected.
		 */
		private FTPClient ftpClient;
		/**
		 * Connect and read timeouts in milliseconds, 45 s each by default. setHttpTimeOut changes
		 * them, and setConnectionProperties applies them to each new connection.
		 */
		private int httpConnectionTimeOut = 45000;
		private int httpReadTimeOut = 45000;
		private static final String ERROR_EXCEPTION_TRACE = "Exception trace: ";
		
		/**
		 * Filled from the preferences by readProxyParameters. In system proxy mode, defineProxy
		 * overwrites the name and port with the HTTP proxy it discovers, and they hold that value
		 * until the next reload.
		 */
		private String httpProxyName;
		private String httpProxyPort;
		/**
		 * One login serves both proxy authentication and the FTP-over-HTTP tunnel.
		 */
		private String userLogin;
		private String userPassword;
		/**
		 * These take the HTTP proxy values only when proxy usage is 0; otherwise they keep
		 * whatever they held before.
		 */
		private String ftpProxyName;
		private String ftpProxyPort;
		
		// errored cause
		private String errorSentence, openErrorSentence;

		/**
		 * Selector for openHttpConnexion: 2 sends HEAD for a size query, and any other value sends
		 * GET.
		 */
		private static final int USE_GET_REQUEST_METHOD = 1;
		private static final int USE_HEAD_REQUEST_METHOD = 2;

		//Retry over timout
		private static final int MAX_RETRY_COUNT = 1;
		/**
		 * Sentinel -1. It is the starting value of openConnectionErrorCode, meaning no result yet,
		 * and it also stands in as the response code when a stop request skips sending the
		 * request.
		 */
		private static final int USER_REQUEST_CANCEL = - 1;

		/**
		 * Keys of the map built by getProxyInfos; every branch there fills all five.
		 */
		private static final String PROXY_INFO_TYPE ="proxytype";
		private static final String PROXY_INFO_USERNAME ="username";
		private static final String PROXY_INFO_PASSWORD ="password";
		private static final String PROXY_INFO_HOSTNAME ="hostname";
		private static final String PROXY_INFO_PORT ="port";


		/**
		 * As this class reads them: proxyType 1 is the system proxy, 2 is manual, and any other
		 * value means none. proxyAuth 1 turns on proxy credentials. A nonzero proxyUse together
		 * with a proxy type makes FTP tunnel through the HTTP proxy.
		 */
		private int proxyType;
		private int proxyUse;
		private int proxyAuth;
		/**
		 * Result of the last openHttpConnexion: 0 on success, otherwise the error code chosen
		 * there. The retry loops and isFatalError read it.
		 */
		private int openConnectionErrorCode;
		// MD5
		private MessageDigest messageMD5;
		/**
		 * Digest of the last download, taken in the finally block of readHttpFile and formatted by
		 * getLastMD5. hashPossible stays false when no MD5 provider exists.
		 */
		private byte[] byteHashCode;
		private boolean hashPossible;
		// Stop Download
		private volatile boolean stopDownLoad;
		/**
		 * When false, the retry counters start at MAX_RETRY_COUNT, so the retry loops never run.
		 */
		private boolean retryOnTimeout;

		// Proxy finder
		private ProxyFinder proxyFinder= null;

		//Redirection
		private static final int MAX_REDIRECT_COUNT = 4, HTTP_TEMP_REDIRECT = 307;

		//Use of buffer
		private static final int BUFFER_SIZE = 8 * 1024;
		/**
		 * Transfer chunk size in bytes from setBufferSize; it sizes both the network read buffer
		 * and the buffer used to hash an existing temp file.
		 */
		private int bufferSize;

		//Check download mode
		private static boolean checkDownloadHttp =  false;

		//Cache ttl for proxy access
		private static final long CACHE_TTL_5MINUTES = 1000 * 60 * 5;
		
		//Error constraints
		/**
		 * List of Http Error Code that should lead to a retry.
		 * 8 : time out
		 * 13 : service temporary unavailable
		 * 14 : gateway timeout
		 * 15 : client timeout
		 */
		private static final List<Integer> RETRYABLE_ERROR_LIST = Arrays.asList(8,13,15,14);
		/**
		 * List of Non retryable error.
		 * 17 : access forbidden
		 * 1 : file not found
		 * 9 : CANCEL requested by user
		 * 5 : Unknown or unsuppoorted protocol.
		 * 4 : invalid URL.
		 * 3 : problem during access to HTTP server.
		 * 7 : Unknown or unsuppoorted service.
		 */
		private static final List<Integer> FATAL_ERROR_LIST = Arrays.asList(17,1,9,5,4,3,7);

		/**
		 * Starts with the cancel sentinel as the last open result and with no digest. A failing
		 * buffer size lookup falls back to 8 KiB, and a missing MD5 algorithm turns hashing off
		 * without failing construction.
		 */
		public ServerAccessManage(UserPreferencesManager userPreferencesManager) {

			userPreferencesMgr = userPreferencesManager;
			retryOnTimeout = true;
			ftpClient = null;
			errorSentence = ""; 
			openConnectionErrorCode = USER_REQUEST_CANCEL;
			try {
				bufferSize = setBufferSize();
			} 
			catch (Exception e) {
				log.warn("Buffer size value not changed, keeping default one");
				bufferSize = BUFFER_SIZE;
			}

			byteHashCode = null;
			hashPossible = false;

			stopDownLoad = false;

			//Creating Algorithm
			try {
				messageMD5 = MessageDigest.getInstance("MD5");
				hashPossible = true;
			} catch (NoSuchAlgorithmException e) {
				log.warn("MD5 Calculation is not possible.");
			}
		}

		/**
		 * The size is given in KiB, and the environment variable wins over the system property of
		 * the same name. Values outside 1..4096 fall back to 8, and a non-numeric value keeps 8.
		 * For example, "64" gives 65536 bytes and "5000" gives 8192.
		 */
		private int setBufferSize() {
			// Block size in KBytes
			int blockSize = 8;
			String userDefinedValue;
			if ((userDefinedValue = System.getenv("MX_UPDATER_BUFFER_SIZE")) != null) {
				userDefinedValue = System.getenv("MX_UPDATER_BUFFER_SIZE");//"Retrieve the environment name"
			}else if ((userDefinedValue = System.getProperty("MX_UPDATER_BUFFER_SIZE")) != null) {
				userDefinedValue = System.getProperty("MX_UPDATER_BUFFER_SIZE");//if environment variable is null, retrieve from system property
			} 
			if (userDefinedValue != null) {
				log.debug("User defined value: " + userDefinedValue);
				try {
					blockSize = Integer.parseInt(userDefinedValue);
					if ((blockSize > 4096) || (blockSize < 1)) {
						log.debug("Incorrect user defined value: default value to be used instead");
						blockSize = 8;
					}
				} catch (NumberFormatException e) {
					log.debug("Wrong value defined: " + userDefinedValue); 
				}
			}
			log.debug("Buffer size finally used for transfers: " + (blockSize * 1024) + " bytes");
			return blockSize * 1024;

		}

		/**
		 * Takes effect on the next readHttpFile or getHttpFileSize call, since each reads the flag
		 * when it sets up its retry counter.
		 */
		public void enableRetryOnTimeOut(boolean retry){
			retryOnTimeout = retry;
		}

		/**
		 * Values are in milliseconds. They apply to connections opened after this call, including
		 * redirect hops.
		 */
		public void setHttpTimeOut (int connecTimeout,int readTimeOut){
			httpConnectionTimeOut = connecTimeout;
			httpReadTimeOut = readTimeOut;
		}
		
		public boolean isRetryOnTimeOutEnabled(){
			return retryOnTimeout;
		}
		   
		   //JSON
		   public Map<String, String> getProxyInfos (){
			   // Describes the current proxy setup from the preferences already loaded, without a
			   // reload. Every branch fills the same five keys, using empty strings where a value
			   // does not apply.
			   String systemProxyHostname = "";
			   String systemProxyport     = "";
			   Map<String, String> proxyInfoMap = new HashMap<>();
			   readProxyParameters(false);
			   
			   switch (proxyType) {
			   case 1:
				   log.debug("Using System Proxy");
				   proxyInfoMap.put(PROXY_INFO_TYPE, "system");
		    	   if (proxyAuth == 1) {
		    	       proxyInfoMap.put(PROXY_INFO_USERNAME, userLogin);
		    	       proxyInfoMap.put(PROXY_INFO_PASSWORD, userPassword);
		    	   }else {
		    		   proxyInfoMap.put(PROXY_INFO_USERNAME, "");
		    		   proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
		    	   }
		    	   
				   boolean systemProxyFound = false;
				   // System mode queries discovery with an empty address, which ProxyFinder
				   // replaces by a fixed URL. The first DIRECT or HTTP entry decides the result,
				   // and SOCKS entries are skipped.
				   List<Proxy> proxyList = getExtendedSystemProxyList("");
				   if (proxyList != null) {
					   int lindex = 0;
					   int lsize = proxyList.size();
					   while (!systemProxyFound && (lindex < lsize)) {
						   Proxy proxyLoop = proxyList.get(lindex);
						   Proxy.Type systemProxyType = proxyLoop.type();
						   switch (systemProxyType) {
						   // A DIRECT entry counts as found but leaves host and port empty,
						   // meaning no proxy is in the way.
						   case DIRECT: 
							   systemProxyFound = true; 
							   break;
						   case HTTP: 
						   {
							   InetSocketAddress socketAddress = (InetSocketAddress)proxyLoop.address();
							   if (socketAddress != null) {
								   systemProxyHostname = socketAddress.getHostName();
								   systemProxyport = Integer.toString(socketAddress.getPort());
								   log.debug("System Proxy : host (" + systemProxyHostname + ") port (" + systemProxyport + ")");
								   systemProxyFound = true;
							   }
						   } break;
						   case SOCKS: 
						   default: break;
						   }
						lindex++;
					   }
				   }
				   // Without a usable entry, the credentials written just above are cleared too,
				   // so the map reports no login.
				   if (!systemProxyFound) {
					   log.warn("No System Proxy available");
					   proxyInfoMap.put(PROXY_INFO_USERNAME, "");
					   proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
					   proxyInfoMap.put(PROXY_INFO_HOSTNAME, "");
					   proxyInfoMap.put(PROXY_INFO_PORT, "");
				   }else {
					   proxyInfoMap.put(PROXY_INFO_HOSTNAME, systemProxyHostname);
					   proxyInfoMap.put(PROXY_INFO_PORT, systemProxyport);
					   if (proxyAuth == 1) {
						   proxyInfoMap.put(PROXY_INFO_USERNAME, userLogin);
						   proxyInfoMap.put(PROXY_INFO_PASSWORD, userPassword);
					   }else {
						   proxyInfoMap.put(PROXY_INFO_USERNAME, "");
						   proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
					   }
				   }
				   break;
			   case 2:
				   log.debug("Using manual Proxy");
				   proxyInfoMap.put(PROXY_INFO_TYPE, "manual");
				   proxyInfoMap.put(PROXY_INFO_HOSTNAME, httpProxyName);
				   proxyInfoMap.put(PROXY_INFO_PORT, httpProxyPort);
		    	   if (proxyAuth == 1) {
		    	       proxyInfoMap.put(PROXY_INFO_USERNAME, userLogin);
		    	       proxyInfoMap.put(PROXY_INFO_PASSWORD, userPassword);
		    	   }else {
		    		   proxyInfoMap.put(PROXY_INFO_USERNAME, "");
		    		   proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
		    	   }
				   break;
			   default:
				   log.debug("Using No Proxy");
				   proxyInfoMap.put(PROXY_INFO_TYPE, "none");
				   proxyInfoMap.put(PROXY_INFO_HOSTNAME, "");
				   proxyInfoMap.put(PROXY_INFO_PORT, "");
				   proxyInfoMap.put(PROXY_INFO_USERNAME, "");
				   proxyInfoMap.put(PROXY_INFO_PASSWORD, "");
				   break;
			   }
			   return(proxyInfoMap);
		   }
		 
		/**
		 * Public entry point that passes an empty address, so system proxy discovery uses its
		 * fixed URL rather than a real target.
		 */
		public void applyProxySettingsAndAuthentication() {
	         applyProxySettingsAndAuthentication("");
	    }
	 
		/**
		 * Reloads the preferences through defineProxy, then installs or removes the process-wide
		 * default Authenticator. Removing it when authentication is off stops credentials
		 * installed by an earlier call from being offered again.
		 */
		private void applyProxySettingsAndAuthentication(String address) {
	         defineProxy(address);
	         if (proxyAuth == 1) {
	        	 Authenticator.setDefault(new SimpleAuthenticator(userLogin, userPassword));
	         }
	         else {
	        	 Authenticator.setDefault(null);
	         }
		}
		
		/**
		 * Read file from HTTP server.
		 * 
		 * @param serverFileAddress
		 * @param fullFileName
		 * @param fileSize
		 * @param signalSupport
		 * @return
		 */
		public int readHttpFile (String serverFileAddress, String fullFileName, float fileSize, PropertyChangeSupport signalSupport) {

			//retry
			int timeoutRetryCount = 0;
			//Buffer
			BufferedOutputStream bufferWriter = null;
			// Returns 10 when the whole body was read and renamed into place, 9 on cancel, and 11
			// on a bad response code or an I/O error. It returns 12 when the rename fails, 16 on a
			// timeout while opening the stream, and 8 or 5 when reading the response code fails.
			// With no connection at all, it returns the open error code. getErrorMessage then
			// holds the matching sentence. A fileSize of 0 means unknown, and the length is then
			// taken from the response.
			BufferedInputStream bufferReader = null;
			//URL connection
			HttpURLConnection urlConnection= null;
			//Size
			byte[] byteBuffer = new byte[bufferSize];
			float totalCount = 0;
			float fTotalSize = fileSize;
			//Info
			String fileName = "",totalSize = "";
			Integer counter = 0, progressBarNumber = 0,percent = 1;
			int errorCode = USER_REQUEST_CANCEL;
			//Reconnected: the inner call ends the download
			boolean reconnected = false;

			boolean debugmode;
			debugmode = log.isDebugEnabled();

			// Starts at 17 so the first remaining-time estimate appears on the fifth chunk. The
			// check runs before each increment: the values 17 to 20 fail and 21 passes. After the
			// reset to 0, the next estimate comes 21 chunks later.
			int updateCounter = 17;

			// The read loop below blocks while ProgressBarDialog.isPaused is true, so the button
			// must be usable during the transfer.
			ProgressBarDialog.pauseResumeButton.setEnabled(true);

			openConnectionErrorCode = USER_REQUEST_CANCEL;
			//Retry - firewall
			if (retryOnTimeout) {
				// Since MAX_RETRY_COUNT is 1, starting at 0 allows exactly one extra attempt.
				// Starting at MAX_RETRY_COUNT allows none.
				timeoutRetryCount = 0;
			}else {
				timeoutRetryCount = MAX_RETRY_COUNT;
			}

			// A null or empty address is only logged here; the open attempt below then fails with
			// the invalid URL code 4.
			if ((serverFileAddress == null) || (serverFileAddress.isEmpty())) {
				log.error("Invalid url address for read file request");
			}else {
				log.debug("readHttpFile  :" + serverFileAddress);
			}
			
			if (signalSupport != null) {
				// The file name is cut from the last '/' only when signalSupport is given;
				// otherwise fileName stays empty and every progress event is skipped.
				fileName = fullFileName.substring(fullFileName.lastIndexOf('/')+1);
				signalSupport.firePropertyChange("Dialog_SetText", progressBarNumber, "Connection to HTTP Server ...");
			}
			// Data always goes into this temp file first, and only a complete read renames it, so
			// a partial download never takes the final name.
			String fullTempFileName = fullFileName + ".tmp";
			
			errorSentence = "";
			
			// Stored in the public static field, so the reference is shared by all instances and
			// reflects the most recent call.
			tempFile = new File(fullTempFileName);
			
			long existingFileSize = 0;
			// A leftover temp file means an earlier attempt stopped partway, and its length
			// becomes the resume offset. A PDF's temp file is deleted instead, so PDFs always
			// start again from byte 0.
			if (tempFile.exists()) {
				existingFileSize= tempFile.length();
				if(tempFile.getName().endsWith(".pdf" + ".tmp")){
					tempFile.delete();
					existingFileSize = 0;
				}
			}
			// The offset is passed on so openHttpConnexion adds the Range header, including on
			// each redirect hop.
			urlConnection = openHttpConnexion(serverFileAddress, USE_GET_REQUEST_METHOD, 0, existingFileSize);
			errorCode =openConnectionErrorCode;

			// Only the codes 8, 13, 14 and 15 are retried; a cancel or any other error leaves the
			// loop at once.
			while (!stopDownLoad && (urlConnection == null) && isRetryAbleError(errorCode) && (timeoutRetryCount < MAX_RETRY_COUNT) ) {
				if (debugmode) {
					log.debug("Retrying access on timeout...");
				}
				urlConnection = openHttpConnexion(serverFileAddress, USE_GET_REQUEST_METHOD, 0, existingFileSize);
				errorCode = openConnectionErrorCode;
        		timeoutRetryCount++;
			}

			if (urlConnection != null) {
				try {
					int responseCode = urlConnection.getResponseCode();
					// Also records 206 or 200 in the static checkDownloadHttp flag.
					boolean checkModeDownload = VerifyModeDownload(responseCode);
					log.info(checkModeDownload?"Partial download http(s) 206":"Complete download http(s) 200");
					// With a resume offset, 206 keeps the offset, 200 resets it so the temp file
					// is rewritten, and any other code is error 11. Without an offset, only 200 is
					// accepted.
					if(existingFileSize != 0) {
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// The server ignored the Range header and sends the whole file: the temp file starts over
							log.warn("Range ignored by the server, the download starts over");
							existingFileSize = 0;
						}else if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
							log.error("Unexpected HTTP response Code (" + responseCode + ")");
							errorCode = 11;
							errorSentence = "Problem during Download of File";

						}
					}else {

						if (responseCode != HttpURLConnection.HTTP_OK) {
						log.error("Unexpected HTTP response Code (" + responseCode + ")");
						errorCode = 11;
						errorSentence = "Problem during Download of File";
						}
					}
					
				} 
				catch (SocketTimeoutException timeOutException) {
					log.error("Timeout " + timeOutException.getMessage() + " for url : " + serverFileAddress);
					errorCode = 8;
					errorSentence = "Problem, Http timeout";
				}
				catch (Exception ex) {
					log.error("Unexpected Exception " + ex.getMessage() + " for url : " + serverFileAddress);
					errorCode = 5;
					errorSentence = "Unknown or unsuppoorted protocol.";
				}
				
				

				// The body is read only when the open succeeded and the response code matched the
				// resume state.
				if (errorCode == 0) {
					if (signalSupport != null) {
						// A size of 0 means unknown, so the content length is taken and the bytes
						// already on disk are added. The total stays 0 when the server sends no
						// length, which puts the dialog in indeterminate mode. For example,
						// 4,000,000 bytes left plus 1,000,000 on disk gives 5,000,000.
						if (fTotalSize == 0) {
							if(fileName.equals("cube-finder-db.zip") ){
								fileSize = urlConnection.getContentLengthLong() + existingFileSize;
								
							}else {
								fileSize = urlConnection.getContentLengthLong();
								// A resumed answer holds the rest of the file only
								if (fileSize != -1) {
									fileSize += existingFileSize;
								}
							}
							
							log.trace("Content length : " + fileSize);
							if (fileSize != -1) {
								fTotalSize = fileSize;
							}
						}
						if (fTotalSize == 0) {
							signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, true);
						}else {
							signalSupport.firePropertyChange("Dialog_SetProgress",  progressBarNumber, percent);
							totalSize = " / " + valueString(fTotalSize, false);
							
							// The initial text shows the bytes already on disk in decimal units
							// against the total.
							String sizeDisplay = valueString(existingFileSize, false) + " Bytes" + totalSize;
							signalSupport.firePropertyChange("Dialog_SetProgressText",  progressBarNumber, sizeDisplay);
						}
					}

					// Read
					try {
						String sentence = "Download File " + fileName;
						log.info(sentence);

						if (signalSupport != null) {
							signalSupport.firePropertyChange("Dialog_SetText", true, sentence);
						}

						if (hashPossible) {
							// Clears any state left by an earlier or interrupted download before
							// this file is hashed.
							messageMD5.reset();
							// Resumed download: the digest starts with the part already on disk
							if (existingFileSize > 0) {
								updateDigestWithFile(tempFile, existingFileSize);
							}
						}
						log.debug("Start download");
						long dateStop,dateStart = new Date().getTime();
						String remainingTime = "";
						bufferReader = new BufferedInputStream(urlConnection.getInputStream());
						// Opens in append mode when resuming, so the new bytes follow those on
						// disk. With an offset of 0, including after the reset on a 200 answer,
						// the temp file is truncated.
						bufferWriter = new BufferedOutputStream(new FileOutputStream(new File(fullTempFileName), existingFileSize > 0));

						long totalReadCount = 0;
						if(existingFileSize > 0) {
							// Progress counts from the offset, so the percentage covers the whole
							// file.
							totalCount = existingFileSize;
						}
						do {
							// A pause blocks this thread on the LoadLocalFilesThread class
							// monitor. It continues only after a notify on that monitor finds
							// isPaused false. An interrupt is logged, and the wait repeats while
							// the flag stays set.
							synchronized (LoadLocalFilesThread.class) { 
						        while (ProgressBarDialog.isPaused) {
						          try {
						        	log.info("Download paused...");
						            LoadLocalFilesThread.class.wait();
						          } 
						          catch (InterruptedException e) 
						          { 
						        	log.error("Interrupted Exception download : " + e.getMessage());
						            e.printStackTrace(); 
						          } 
						        } 
						    } 
							
							try {
								// A failing read, including a read timeout, flushes and closes
								// everything so the temp file keeps every byte received. The
								// method then restarts, and the new call finds the temp file and
								// resumes with a Range header.
								counter = bufferReader.read(byteBuffer);
							} 
							catch (IOException ioException) {

								try {
									if (bufferWriter != null) {
										bufferWriter.flush();
									}
								}
								catch (Exception ex) {
									if (debugmode) {
										log.debug("Exception during buffer flush :" + ex.getMessage());
									}
								}
								try {
									if (bufferWriter != null) {
										bufferWriter.close();
									}
								}
								catch (Exception ex) {
									if (debugmode) {
										log.debug("Exception during buffer close :" + ex.getMessage());
									}
								}
								try {
									if (bufferReader != null) {
										bufferReader.close();
									}
								}
								catch (Exception ex) {
									if (debugmode) {
										log.debug("Exception during buffer close :" + ex.getMessage());
									}
									if (log.isTraceEnabled()) {
										log.error(ERROR_EXCEPTION_TRACE, ex);
									}
								}

								urlConnection.disconnect();
								log.warn("The buffer is closed. Reconnecting to continue the download. " + ioException.getMessage());
								// Tells the outer finally block to leave the dialog alone and take
								// no digest, since the inner call does both. The outer finally
								// still runs its close and stop checks, but these cannot change
								// the code the inner call returned.
								reconnected = true;
								// fileSize may have been filled from the content length above;
								// passing it on gives the inner call the whole-file total.
								return readHttpFile(serverFileAddress, fullFileName, fileSize, signalSupport);
							}

							// The byte count used for the log is kept only in debug mode.
							if (debugmode) {
								totalReadCount += counter;
								if (log.isTraceEnabled()) {
									log.trace("Read Count = " + counter + "  total = " + totalReadCount);
								}
							}
							if (counter != -1) {
								bufferWriter.write(byteBuffer, 0, counter);
								if (hashPossible) {
									messageMD5.update(byteBuffer,0,counter);
								}
								if (signalSupport != null) {
									totalCount = totalCount + counter;
									if ((signalSupport != null) && (fTotalSize != 0)) {
										// The percentage uses the whole-file count; for example,
										// 5,242,880 of 20,971,520 bytes gives 25.
										percent = (int) (totalCount * 100 / fTotalSize);
										signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);

										// The running size is shown in binary units, while the
										// total shown after it uses decimal units.
										String sizeDisplay = valueString(totalCount, true) + totalSize;

										if (updateCounter > 20) {
											// See computeRemainingSeconds. The -2 and -1 results
											// become an empty string or "a few seconds" in
											// humanReadableRemainingTime.
											remainingTime = humanReadableRemainingTime(computeRemainingSeconds(dateStart, (long)totalCount, (long)fTotalSize));
											updateCounter = 0;
										}
										StringBuilder sb = new StringBuilder(sizeDisplay);
										sb.append("  ");
										sb.append(remainingTime);
										signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, sb.toString());
										updateCounter++;
									}
								}
							}
						} while (counter != -1 && !stopDownLoad);

						if (debugmode) {
							log.debug("Read Count = " + counter + "  total = " + totalReadCount);
							dateStop = new Date().getTime();
							log.debug("Read http file execution time : " + (dateStop - dateStart) + " ms.");
						}

						// End of stream without a stop request means a complete download (10). A
						// stop gives 9 and leaves the partial temp file in place for a later
						// resume.
						if (!stopDownLoad) {errorCode = 10;}
						else {errorCode = 9;}
					}

					catch (SocketTimeoutException timeOutException) {
						log.error("Timeout Exception during http download :" + timeOutException.getMessage());
						log.debug("Timeout value : " + urlConnection.getReadTimeout());
						errorSentence = "Problem, Http timeout";
						errorCode = 16;
					}
					catch (IOException ioException) {
						log.error("IOException during http download : " + ioException.getMessage());
						errorSentence = "Problem during Download of File";
						errorCode = 11;
						if (log.isTraceEnabled()) {
							log.error(ERROR_EXCEPTION_TRACE, ioException);
						}
					}
					catch (Exception ex) {
						log.error("Exception during http download :" + ex.getMessage());
						errorSentence = "Problem during Download of File";
						errorCode = 11;
						if (log.isTraceEnabled()) {
							log.error(ERROR_EXCEPTION_TRACE, ex);
						}
					}
					finally {
						// On success the bar is set to 100, otherwise to indeterminate; the
						// progress text is cleared in both cases.
						if ((signalSupport != null) && !reconnected) {
							if (errorCode == 10) {
								percent = 100;
								signalSupport.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);
							}else {
								signalSupport.firePropertyChange("Dialog_SetInde", progressBarNumber, true);
							}
							signalSupport.firePropertyChange("Dialog_SetProgressText", progressBarNumber, "");
						}

						// The digest is taken even after a failure or a cancel, so getLastMD5 then
						// reflects only the bytes hashed so far.
						if (hashPossible && !reconnected) {
							byteHashCode = messageMD5.digest();
						}

						// A failed flush or close turns the result into 11, even after a complete
						// read, and the rename below then does not happen.
						try {
							if (bufferWriter != null) {
								bufferWriter.flush();
							}
						}
						catch (Exception ex) {
							if (debugmode) {
								log.debug("Exception during buffer flush :" + ex.getMessage());
							}
							errorSentence = "Problem during Download of File";
							errorCode = 11;
						}
						try {
							if (bufferWriter != null) {
								bufferWriter.close();
							}
						}
						catch (Exception ex) {
							if (debugmode) {
								log.debug("Exception during buffer close :" + ex.getMessage());
							}
							errorSentence = "Problem during Download of File";
							errorCode = 11;
						}
						try {
							if (bufferReader != null) {
								bufferReader.close();
							}
						}
						catch (Exception ex) {
							if (debugmode) {
								log.debug("Exception during buffer close :" + ex.getMessage());
							}
							if (log.isTraceEnabled()) {
								log.error(ERROR_EXCEPTION_TRACE, ex);
							}
						}

						// The rename is the last step. An existing final file is deleted first,
						// because File.renameTo does not replace an existing target on every
						// platform. If the delete or the rename fails, the code becomes 12 and the
						// temp file stays.
						boolean cleanupCheck = true;
						if (tempFile.exists()) {
							if (errorCode == 10) {
								File file = new File(fullFileName);
								if (file.exists()) {
									cleanupCheck = file.delete();
								}
								if (cleanupCheck) {
									cleanupCheck = tempFile.renameTo(file);
								}
								if (!cleanupCheck) {
									errorSentence = "Cannot save downloaded File";
									errorCode = 12;
								}
							}
						}
						// A stop request overrides any other code, even after a successful rename.
						if (stopDownLoad) {
							errorSentence = "User Cancel Download";
							errorCode = 9;
						}
					}
				}

			}else {
				// With no connection, the open error code and its sentence are returned; an empty
				// sentence falls back to the proxy settings hint.
				errorCode = openConnectionErrorCode;
				if(! openErrorSentence.isEmpty()) {
					errorSentence = openErrorSentence;
				}else {
					errorSentence = "Error during Access to HTTP Server.\nPlease check Proxy settings under 'Help > Updater Settings > Connection Parameters'.";
				}
			}

			if (!errorSentence.isEmpty()) {
				log.error(errorSentence + " : " + fileName + ".");
			}

			// Disconnect errors are ignored, since the result is already decided.
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				}
				catch (Exception clException) {
				}
			}
			return errorCode;
		}
		
		/**
		 * Feeds the first length bytes of the file into the MD5 digest, reading at most bufferSize
		 * bytes per step, and stops early if the file is shorter. An IOException propagates to
		 * readHttpFile.
		 */
		private void updateDigestWithFile(File file, long length) throws IOException {
			byte[] buffer = new byte[bufferSize];
			long remaining = length;
			try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
				int read;
				while ((remaining > 0) && ((read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1)) {
					messageMD5.update(buffer, 0, read);
					remaining -= read;
				}
			}
		}

		/**
		 * Records in a static flag, shared by all instances, whether the last response was 206
		 * (partial) or 200 (complete), and returns it. Any other code leaves the previous value.
		 */
		public static boolean VerifyModeDownload(int responseCode) {
			
			if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
				checkDownloadHttp = true;
			}else if(responseCode == HttpURLConnection.HTTP_OK){

				checkDownloadHttp = false;
			}
			
			return checkDownloadHttp;
		}
		

		/**
		 * Sets the volatile flag read by the download loop and before each request is sent.
		 * Nothing in this class resets it after construction, so once it is set, later downloads
		 * and size queries through this instance do not reach the server.
		 */
		public void stopReadHttpFile() {
			stopDownLoad = true;
		}

		/**
		 * Read size of file on HTTP server.
		 * 
		 * @param serverFileAddress
		 * @return size of the file in bytes. <br> - If size could not be get, value is -2 or -1.
		 */
		public long getHttpFileSize(String serverFileAddress) {
			// Sends a HEAD request under the same single-retry rule as readHttpFile. Returns -2
			// when the address is empty, a stop was requested or no connection was made, and -1
			// when the server sends no content length. Redirects are followed by
			// openHttpConnexion.
			long size = -2;
			long dateStop, dateStart = new Date().getTime();
			HttpURLConnection urlConnection  = null;
			int timeoutRetryCount = 0;

			errorSentence = "";
			openConnectionErrorCode = USER_REQUEST_CANCEL;
			//Retry - firewall
			if (retryOnTimeout) {
				timeoutRetryCount = 0;
			}
			else {
		        timeoutRetryCount = MAX_RETRY_COUNT;
			}
			
			if (!stopDownLoad && (serverFileAddress != null) && !serverFileAddress.isEmpty()) {
				log.debug("getHttpFile size :" + serverFileAddress);

				urlConnection = openHttpConnexion(serverFileAddress, USE_HEAD_REQUEST_METHOD, 0, 0);
				while (!stopDownLoad && (urlConnection == null) && isRetryAbleError(openConnectionErrorCode) && (timeoutRetryCount < MAX_RETRY_COUNT) ) {
					log.debug("Retrying access on timeout...");
					urlConnection = openHttpConnexion(serverFileAddress, USE_HEAD_REQUEST_METHOD, 0, 0);
					timeoutRetryCount++;
				}

				if (urlConnection != null) {
					try {
						size = urlConnection.getContentLengthLong();
					}
					catch (Exception ex) {
						log.error("Unexpected Exception " + ex.getMessage() + " for url : " + serverFileAddress);
					}
				}
				else {
					// The open error code stays in openConnectionErrorCode, where isFatalError
					// reads it.
					errorSentence = openErrorSentence;
				}
				log.debug("Size found : " + size + " for " + serverFileAddress);
			}else {
				log.error("Invalid url address for size request");
				errorSentence = "HTTP Problem, invalid URL.";
			}
			if (urlConnection != null) {
				try {
					urlConnection.disconnect();
				}
				catch (Exception ex) {
					log.debug("Unexpected disconnect error... " + ex.getMessage());
				}
			}
			dateStop = new Date().getTime();
			log.debug("Get http file size execution time : " + (dateStop - dateStart) + " ms.");
			return size;
		}

		public String getErrorMessage() {
			return(errorSentence);
		}
		
		/**
		 * Check if last error encounter is a fatal error or retryable.
		 * @return <i>TRUE</i> if the last error is a fatal error
		 */
		public boolean isFatalError(){
			// Judges only the last openHttpConnexion result, not the code returned by
			// readHttpFile. The codes 2 and 6 and the -1 sentinel are neither fatal nor retryable.
			boolean isFatal = false;
			if (FATAL_ERROR_LIST.contains(openConnectionErrorCode)){
				isFatal = true;
			}
			return isFatal;
		}

		public boolean getHashPossible( ) {
			return(hashPossible);
		}

		/**
		 * Get MD5 code of last file read.
		 * This works only if MessageDigest is possible.
		 * @return String MD5
		 */
		public String getLastMD5( ) {
			// Formats the stored digest as lowercase hex, two characters per byte.
			// Integer.toHexString widens a byte with its sign, so -100 gives "ffffff9c" and only
			// the last two characters, "9c", are kept. The value 10 gives "a", which is padded to
			// "0a". Returns an empty string when hashing is unavailable.
			StringBuilder md5Code = new StringBuilder();
			String hexa;
			if (hashPossible) {
				for (int counter = 0; counter < byteHashCode.length; counter++) {
					hexa = Integer.toHexString(byteHashCode[counter]);
					if (hexa.length() == 1) {
						md5Code.append("0");
						md5Code.append(hexa);
					}
					else {
						md5Code.append(hexa.substring(hexa.length() - 2));
					}
				}
			}
			return(md5Code.toString());
		}

		/**
		 * 
		 * @param serverAddress
		 * @param signalSupport
		 * @return true on success
		 */
		public boolean openFtpConnexion(String serverAddress, PropertyChangeSupport signalSupport) {
			// Replaces any connected client, reloads the preferences, and connects with an empty
			// login in binary passive mode. When proxy usage and a proxy type are both set, the
			// client tunnels through the HTTP proxy. Otherwise a manual type writes FTP proxy
			// system properties, and authentication installs the default Authenticator.
			// signalSupport is used here without a null check. Any connect or login error gives
			// false.
			FTPClientConfig ftpClientConfig;
			SimpleAuthenticator simpleAuth = null;
			boolean found = false;

			if ((ftpClient != null) && ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				}
				catch (Exception exception) {
					if (log.isTraceEnabled()) {
						log.error(ERROR_EXCEPTION_TRACE, exception);
					}
				}
			}
			readProxyParameters(true);

			// An empty address falls back to a fixed default host.
			if (serverAddress.isEmpty()) {
				serverAddress = "ftp.updates.example";
			}
			if ((proxyUse != 0) && (proxyType != 0)) {
				log.info("Protocol FTP over HTTP");
				// The port preference must be numeric here, because parseInt runs before the try
				// block below.
				ftpClient = new FTPHTTPClient(httpProxyName, Integer.parseInt(httpProxyPort), userLogin, userPassword);
			}
			else {
				if (proxyType == 2) {
					System.setProperty("ftp.proxyHost", ftpProxyName);
					System.setProperty("ftp.proxyPort", ftpProxyPort);
					System.setProperty("fttp.proxySet", "true");
				}
				if (proxyAuth == 1) {
					simpleAuth = new SimpleAuthenticator(userLogin, userPassword);
					Authenticator.setDefault(simpleAuth);
				}
				log.info("Protocol FTP");
				ftpClient = new FTPClient();
			}
			// Directory listings are parsed in the UNIX format, which gives readFtpFile the file
			// names it matches.
			ftpClientConfig = new FTPClientConfig("UNIX");
			ftpClient.configure(ftpClientConfig);

			signalSupport.firePropertyChange("Dialog_SetText", true, "Connection to FTP Server ...");

			try {
				ftpClient.connect(serverAddress);
				log.debug("Connected to " + serverAddress);
				
				// A refused login is turned into an exception, so it is logged and reported as
				// false just like a connect failure.
				if (!ftpClient.login("", "")) {
					throw new IOException("FTP login refused : " + ftpClient.getReplyCode());
				}
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				// Passive mode is set after login and applies to the data connections that
				// listFiles and retrieveFile open.
				ftpClient.enterLocalPassiveMode();
				log.debug("FTP Server connection OK");
				found = true;
			}
			catch (Exception ex) {
				log.error("Exception: " + ex.getMessage());
				if (log.isDebugEnabled()) {
					log.error("", ex);
				}
			}

			if (found) {
				signalSupport.firePropertyChange("Dialog_SetText", true, "Connection to FTP Server OK");
			}
			return(found);
		}

		/**
		 * Reads file information from server according to file name.
		 * 
		 * @param fileName
		 * @param signalSupport
		 * @return true on success
		 */
		public boolean readFtpFile(String fileName, String destPathName, PropertyChangeSupport signalSupport) {

			// Lists the server's current directory and downloads the first entry whose name
			// contains fileName. The file is saved as destPathName plus fileName by plain
			// concatenation, so destPathName needs its trailing separator. It logs out afterwards
			// whether or not a match was found, but leaves the socket for closeFtpConnexion.
			// Returns the result of retrieveFile, or false when nothing matches or an exception
			// occurs.
			boolean found = false;
			int index = 0;

			if ((ftpClient != null) && ftpClient.isConnected() && !fileName.isEmpty()) {
				signalSupport.firePropertyChange("Dialog_SetText", true, "Retrieve Informations from FTP Server ...");
				try {
					FTPFile[] ftpFilesList = ftpClient.listFiles();
					log.debug("FTP Server List File OK : " + ftpFilesList.length);
					if (ftpFilesList.length != 0) { 
						while (!found && (index < ftpFilesList.length)) {
							String serverFileName = ftpFilesList[index++].getName();
							// List All Files
							log.debug("File[" + index + "] : " + serverFileName);
							// Substring match: asking for "pack.zip" also matches "oldpack.zip" if
							// that entry comes first in the listing.
							if (serverFileName.contains(fileName)) {
								signalSupport.firePropertyChange("Dialog_SetText", true, "Download File " + fileName + " ...");
								log.debug("FTP server File Download : " + serverFileName);
								// The local file is created before retrieveFile runs, so a failed
								// transfer can leave an empty or partial file at the destination.
								try (FileOutputStream fileOutput = new FileOutputStream(destPathName + fileName)) {
									found = ftpClient.retrieveFile(serverFileName, fileOutput);
								}
								log.debug("File Downloaded : " + serverFileName);
							}
						}
					}
					ftpClient.logout();
				}
				catch (Exception ex) {
					log.error("Exception: " + ex.getMessage());
					if (log.isDebugEnabled()) {
						log.error("", ex);
					}
				}
			}
			return(found);
		}

		/**
		 * Close FTP server connection.
		 * 
		 * @return true if a connection was open
		 */
		public boolean closeFtpConnexion() {

			// Returns true whenever a connected client existed, even if disconnect threw.
			boolean found = false;

			if ((ftpClient != null) && ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				}
				catch (Exception clException) {
					if (log.isTraceEnabled()) {
						log.error(ERROR_EXCEPTION_TRACE, clException);
					}
				}
				found = true;
				log.debug("FTP Server Disconnected.");
			}
			return(found);
		}

		/**
		 * Open an http connection.
		 * @param address
		 * @param requestMethod
		 * @return HttpURLConnection if success. Else NULL.
		 */
		private HttpURLConnection openHttpConnexion(String address, int requestMethod ,int depth,long existingFileSize) {

			// Applies the proxy settings, opens an HTTP or HTTPS connection with timeouts, headers
			// and an optional Range, and sends the request. The response or exception is mapped to
			// openConnectionErrorCode and openErrorSentence. The connection, already answered, is
			// returned only on 200, 206 or a followed redirect; otherwise it is null. depth counts
			// redirect hops.
			HttpURLConnection urlConnection  = null;
			long dateStop, dateStart = new Date().getTime();
			final String GET_REQUEST_METHOD = "GET";
			final String HEAD_REQUEST_METHOD = "HEAD";

			log.debug("Connection to HTTP Server ...");
			openErrorSentence = "";
			openConnectionErrorCode = USER_REQUEST_CANCEL;

			// Runs before the URL is parsed, so proxy properties and the Authenticator are set
			// again for every attempt and every redirect hop.
			applyProxySettingsAndAuthentication(address);
			try {
				URL url = new URL(address);
				
				String urlProtocol = url.getProtocol();
				if (urlProtocol.equalsIgnoreCase("HTTPS")) {
					log.debug("Url protocol : " + urlProtocol);
					// Sets the JVM-wide https.protocols property before the connection is opened.
					setSSLContext();
					urlConnection = (HttpsURLConnection) url.openConnection();
					if(existingFileSize > 0){
						// Asks for the bytes from the offset to the end, for example
						// "bytes=1048576-" after 1 MiB on disk.
						urlConnection.setRequestProperty("Range", "bytes=" + existingFileSize + "-");
					}
					
				}
				else if (urlProtocol.equalsIgnoreCase("HTTP")) {
					log.debug("Url protocol : " + urlProtocol);
					urlConnection = (HttpURLConnection) url.openConnection();
					if(existingFileSize > 0){
						urlConnection.setRequestProperty("Range", "bytes=" + existingFileSize + "-");
					}
				}
				else {
					log.error("Unsupported Url protocol : " + urlProtocol);
					// Any other scheme, such as ftp, ends here with code 5.
					throw new ProtocolException (urlProtocol);
				}
				
				setConnectionProperties(urlConnection, httpConnectionTimeOut, httpReadTimeOut);
				if (requestMethod == USE_HEAD_REQUEST_METHOD) {
					urlConnection.setRequestMethod(HEAD_REQUEST_METHOD);
				}
				else {
					urlConnection.setRequestMethod(GET_REQUEST_METHOD);
				}

				log.debug("urlConnection getResponse.");
				int responseCode;
				// A stop request skips sending the request; the -1 sentinel then selects the
				// cancel case below.
				if (!stopDownLoad) {
					// getResponseCode sends the request. Because setConnectionProperties turns
					// redirects off, 3xx answers reach the switch.
					responseCode = urlConnection.getResponseCode();
				}
				else {
					responseCode = USER_REQUEST_CANCEL;
					log.debug("Request cancel requested by user");
				}
				log.debug("urlConnection getResponse done with code :" + responseCode);

				String redirectionLocation;
				switch (responseCode) {
				case USER_REQUEST_CANCEL: 
					log.debug("User Cancel");
					openConnectionErrorCode = 9;
					openErrorSentence = "User Cancel Download";
					break;
				case HttpURLConnection.HTTP_OK:
					log.debug("Connection Successful http 200");
					openConnectionErrorCode = 0;
					break;
				case HttpURLConnection.HTTP_PARTIAL:
					log.debug("Connection Successful http 206");
					openConnectionErrorCode = 0;
					break;
				// The Location may be relative and is resolved against the current URL. Hops at
				// depth 0 to 3 are followed, so at most four redirects are taken, and a fifth
				// gives code 3. A failed hop passes its own code up, a missing Location leaves the
				// -1 sentinel with no connection, and a successful hop resets the code to 0.
				case HttpURLConnection.HTTP_MOVED_PERM:    //301
				case HttpURLConnection.HTTP_MOVED_TEMP:    //302
				case HttpURLConnection.HTTP_SEE_OTHER:     //303
				case HTTP_TEMP_REDIRECT:                   //307
					log.debug("Connection Redirect request http " + responseCode);
					redirectionLocation = urlConnection.getHeaderField("Location");
					try {
						urlConnection.disconnect();
					} 
					catch (Exception ex) {
						log.debug("Exception while disconnecting.." + ex.getMessage());
					}
					urlConnection = null;
					
					if ((redirectionLocation != null) && !redirectionLocation.isEmpty()) {
						log.debug("Redirection location : " + redirectionLocation);
						if (depth < MAX_REDIRECT_COUNT) {
							urlConnection = openHttpConnexion(new URL(url, redirectionLocation).toString(), requestMethod, depth + 1, existingFileSize);
						}
						else {
							log.debug("Too many Connection Redirection ");
							openConnectionErrorCode = 3;
							openErrorSentence = "Error during Access to HTTP Server.";
						}
					}
					if (urlConnection != null) {
						openConnectionErrorCode = 0;
						log.debug("Connection Redirection successful ");
					}
					break;
				// 403 and 404 are fatal for isFatalError, while 408, 503 and 504 are retryable.
				case HttpURLConnection.HTTP_FORBIDDEN:   //403(Error)      
					log.error("Problem, Http access forbiden");
					openErrorSentence = "Problem, Http access forbiden";
					openConnectionErrorCode = 17;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:  //404(Error)
					log.error("Problem, file not found on Server");
					openErrorSentence = "Problem, file not found on Server";
					openConnectionErrorCode = 1;
					break;
				case HttpURLConnection.HTTP_PROXY_AUTH:  //407
					log.error("Proxy authentication required  for: " + address);
					openErrorSentence = "Proxy authentication required ";
					openConnectionErrorCode = 2;
					break;
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT:   //408
					log.error("HTTP Client timeout " + address);
					openErrorSentence = "Error HTTP Service temporary unavailable.";
					openConnectionErrorCode = 15;
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE:      //503
					log.error("HTTP Service Unavailable " + address);
					openErrorSentence = "Error HTTP Service temporary unavailable.";
					openConnectionErrorCode = 13;
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT :    //504
					log.error("HTTP Gateway Timeout " + address);
					openErrorSentence = "Error HTTP Service temporary unavailable.";
					openConnectionErrorCode = 14;
					break;
				// Any other status, including other 4xx and 5xx codes, becomes code 3, which is
				// fatal.
				default:
					log.error("HTTP unexpected response (" + responseCode + ") for " + address);
					openErrorSentence = "Error during Access to HTTP Server.";
					openConnectionErrorCode = 3;
					break;
				}
			}
			catch (MalformedURLException malException) {
				// Each exception type maps to its own code: 4 for a bad URL, 6 for an unknown
				// host, 7 for an unknown service, 5 for the protocol, 1 for a missing file, 8 for
				// a timeout and 3 for other I/O errors. These catches must stay ahead of the
				// IOException catch, since each catches a subclass of it.
				log.error("Warning during Server Connection :  Invalid URL " + malException.getMessage());
				openConnectionErrorCode = 4;
				openErrorSentence = "HTTP Problem, invalid URL.";
				if (log.isTraceEnabled()) {
					log.error(ERROR_EXCEPTION_TRACE, malException);
				}
			}
			catch(UnknownHostException unkHException) {
				log.error("Warning during Server Connection :  Unknown host " + unkHException.getMessage());
				openConnectionErrorCode = 6;
				openErrorSentence = "Unknown host server name.";
			}

			catch(UnknownServiceException unkSException) {
				log.error("Warning during Server Connection :  Invalid Service " + unkSException.getMessage());
				openConnectionErrorCode = 7;
				openErrorSentence = "Unknown or unsuppoorted service.";
				if (log.isTraceEnabled()) {
					log.error(ERROR_EXCEPTION_TRACE, unkSException);
				}
			}
			catch (ProtocolException unkPException) {
				log.error("Warning during Server Connection :  Invalid protocol " + unkPException.getMessage());
				openConnectionErrorCode = 5;
				openErrorSentence = "Unknown or unsuppoorted protocol.";
				if (log.isTraceEnabled()) {
					log.error(ERROR_EXCEPTION_TRACE, unkPException);
				}
			}
			catch (FileNotFoundException fnfException) {
				log.error( "Problem, file not found on Server" + fnfException.getMessage());
				openErrorSentence = "Problem, file not found on Server";
				openConnectionErrorCode = 1;
			}
			catch (SocketTimeoutException timeException){
				log.warn("Warning during Server Connection :  timeout " + timeException.getMessage());
				openConnectionErrorCode = 8;
				openErrorSentence = "Problem, Http timeout";
			}
			catch (IOException ioException) {
				log.error("Problem during Server Connection :  IO error "  + ioException.getMessage());
				openConnectionErrorCode = 3;
				openErrorSentence = "Problem during Server Connection : ";
				if (log.isTraceEnabled()) {
					log.error(ERROR_EXCEPTION_TRACE, ioException);
				}
			}
			catch (Exception exception) {
				log.error("Problem during Server Connection : " + exception.getMessage());
				openConnectionErrorCode = 3;
				openErrorSentence = "Problem during Server Connection : ";
				if (log.isTraceEnabled()) {
					log.error(ERROR_EXCEPTION_TRACE, exception);
				}
			}

			// Any nonzero code closes and drops the connection, so callers only ever receive a
			// connection that answered successfully.
			if (openConnectionErrorCode != 0) {
				if (urlConnection != null) {
					try {
						urlConnection.disconnect();
					}
					catch (Exception ex) {
						log.debug("Error cleaning connection : " + ex.getMessage());
					}
					urlConnection = null;
				}
			}
			dateStop = new Date().getTime();
			log.debug("Open Http connection execution time : " + (dateStop - dateStart) + " ms.");

			return(urlConnection);
		}

		/**
		 * Set properties for this http connection.
		 * @param urlConnection
		 */
		private static void setConnectionProperties(HttpURLConnection urlConnection, int connectionTimeOut, int readTimeOut) {
			// Must run before the request is sent, because HttpURLConnection rejects these setters
			// once it is connected. Caching is turned off so every request reaches the server.
			log.debug("Define connection properties timeout= (" + connectionTimeOut + " , " + readTimeOut + ")");
			urlConnection.setConnectTimeout(connectionTimeOut);
			urlConnection.setReadTimeout(readTimeOut);
			urlConnection.setUseCaches(false);//disabling caches while writing a request or reading a response
			urlConnection.setDefaultUseCaches(false);
			urlConnection.setRequestProperty (MX_BROWSER_HTTP_AGENT, MX_BROWSER_AGENT_ID);
			// Redirects are followed by openHttpConnexion, at most MAX_REDIRECT_COUNT deep
			urlConnection.setInstanceFollowRedirects(false);
		}

		/**
		 * Set the supported protocols TLS
		 */
		void setSSLContext() {
			// Only sets the process-wide https.protocols property, which the JDK HTTPS client
			// reads; no SSLContext object is built here.
			log.debug("Setting https.protocols support for tlsV1, Tlsv1.1,tlsv1.2");
			System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
			
		}		
		
		/**
		 * Define and set proxy and auth parameters
		 * @param address
		 */
		private void defineProxy (String address) {
			// Reloads the preferences and rewrites the http and https proxy system properties to
			// match the mode. System mode enables useSystemProxies, clears manual values and
			// copies the first HTTP proxy found for the address. Manual mode writes the host and
			// port from the preferences. Any other mode clears them. A DIRECT entry found first
			// ends the search and leaves the properties cleared.
			readProxyParameters(true);
			switch (proxyType) {
			case 1:
				log.debug("Using System Proxy");
				System.setProperty(PROPERTY_SYSTEM_PROXY, "true");
				// Clear manual proxy definitions
				clearProxyProperties();

				// Passes the real target address so PAC-based discovery can choose a proxy per
				// host.
				List<Proxy> proxyList = getExtendedSystemProxyList(address);
				boolean systemProxyFound = false;
				if (proxyList != null) {
					int lindex = 0;
					int lsize = proxyList.size();
					while (!systemProxyFound && (lindex < lsize)) {
						Proxy proxyLoop = proxyList.get(lindex);
						Proxy.Type systemProxyType = proxyLoop.type();
						log.debug("System Proxy : " + systemProxyType);
						switch (systemProxyType) {
						case DIRECT: 
							systemProxyFound = true; 
							break;
						case HTTP: 
						{
							InetSocketAddress socketAddress = (InetSocketAddress)proxyLoop.address();
							if (socketAddress != null) {
								httpProxyName = socketAddress.getHostName();
								httpProxyPort = Integer.toString(socketAddress.getPort());
								log.debug("System Proxy : host (" + httpProxyName + ") port (" + httpProxyPort + ")");
								// The discovered proxy goes into the system properties and into
								// httpProxyName and httpProxyPort, which keep it until the next
								// reload.
								setProxyProperties(httpProxyName, httpProxyPort);
								systemProxyFound = true;
							}
						} break;
						case SOCKS: 
						default: break;
						}
						lindex++;
					}
				}
				if (!systemProxyFound) {
					log.warn("No System Proxy  available");
				}
				break;
			case 2:
				log.debug("Using manual Proxy : host (" + httpProxyName + ") port (" + httpProxyPort + ")");
				System.setProperty(PROPERTY_SYSTEM_PROXY, "false");
				setProxyProperties(httpProxyName, httpProxyPort);
				break;
			default:
				log.debug("Using No Proxy");
				System.setProperty(PROPERTY_SYSTEM_PROXY, "false");
				clearProxyProperties();
				break;
			}
		}
		/**
		 * Set system http and https proxy properties
		 */
		private static void setProxyProperties (String proxyHostName, String proxyPort) {
			System.setProperty("http.proxyHost", proxyHostName);
			System.setProperty("http.proxyPort", proxyPort);
			System .setProperty("https.proxyHost", proxyHostName);
			System.setProperty("https.proxyPort", proxyPort);
		}    

		/**
		 * Clear (if exist) http and https proxy properties
		 */
		private static void clearProxyProperties () {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System .clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}


		/**
		 * Get system proxy list (may be null)
		 * @return System Proxy List (may be null)
		 */
		private List<Proxy> getSystemProxyList() {
			// Fallback discovery through the JVM's default ProxySelector with a fixed URL. It
			// returns null when no selector is installed or the selection fails, and the callers
			// then treat the system proxy as not found.
			List<Proxy> resultProxyList = null;
			try {
				resultProxyList = ProxySelector.getDefault().select(new URI("http://foo.com/bar"));
			}  
			catch(URISyntaxException | NullPointerException e) {
				log.error("Error during System Proxy discovery.");
			}
			catch (Throwable ex) {
				log.error("Unexpected error during System Proxy discovery.");
			}
			return resultProxyList; 
		}

		/**
		 * Get system proxy list (may be null)
		 * @return System Proxy List (may be null)
		 */
		private List<Proxy> getExtendedSystemProxyList(String url) {
			// Creates the ProxyFinder once per instance and asks it first. A null list or any
			// failure falls back to getSystemProxyList, so the result is null only when both fail.
			List<Proxy> resultProxyList = null;
			try {
				if (proxyFinder == null) {
					proxyFinder = new ProxyFinder() ;
				}
				resultProxyList = proxyFinder.getProxyList(url);
			}  
			catch(IllegalArgumentException e) {
				log.error("Error during Extended System Proxy discovery.");
			}
			catch (Throwable ex) {
				log.error("Unexpected error during Extended System Proxy discovery.");
			}
			if (resultProxyList == null) {
				resultProxyList = getSystemProxyList();
			}
			return resultProxyList; 
		}
		
		/**
		 * Format remaining time to a human readable format
		 * @param totalSeconds
		 */
		private static String humanReadableRemainingTime(long totalSeconds) {
			
			// -2 (no estimate) gives an empty string; -1 and any value under 5 give "(a few
			// seconds left)", and values over 7200 give "(more than 2 hours left)". Seconds appear
			// only below 10 minutes with no hours. For example, 40 gives "( 40s left )", 125 gives
			// "( 02m 05s left )", 725 gives "( 12m left )" and 3725 gives "( 1h 02m left )".
			StringBuilder sb = new StringBuilder("");
			try {
				if (totalSeconds < -1) {
					return("");
				}
				if (totalSeconds < 5) {
					return("(a few seconds left)");
				}
				if (totalSeconds > 7200) {
					return("(more than 2 hours left)");
				}
				
				int hours = (int) (totalSeconds / 3600);
				int secondsPastHours = (int) (totalSeconds % 3600);
				sb.append("( ");
				if(hours > 0) {
					sb.append(hours);
					sb.append("h ");
				}
				int minutes = secondsPastHours / 60;
				int seconds = secondsPastHours % 60;
				if(minutes > 0) {
					sb.append(String.format("%02d",minutes));
					sb.append("m ");
				}

				if((seconds > 0) && (hours == 0) && (minutes < 10)) {
					sb.append(String.format("%02d",seconds));
					sb.append("s ");
				}
				sb.append("left )");
			}
			catch(Exception ex) {
				log.debug("Error during remaining time formating");
			}
			return sb.toString();
		}
		
		/**
		 * Compute remaining time (in seconds)
		 * @param  startTime : start time of the process (in ms)
		 * @param  curSize : current read size
		 * @param  totalSize : total file size (must be > 0)
		 * @return
		 */
		private static long computeRemainingSeconds(long startTime, long curSize, long totalSize) {
			
			// Extrapolates the total time from the average rate. With 10 s elapsed and 2,000,000
			// of 10,000,000 bytes read, the total is 10,000,000 × 10 / 2,000,000 = 50 s, so 40 s
			// remain. Returns -2 when a size is not positive or less than one whole second has
			// passed, and -1 when under 5 s remain.
			long remainingSeconds = -2;
			try {
				if ( (curSize > 0) && (totalSize > 0) ) {
					long currTime = new Date().getTime();
					long elapsedTime = (currTime - startTime) / 1000 ;
					if (elapsedTime > 0) {
						long totalSecs = (totalSize * elapsedTime) / curSize;
						remainingSeconds = totalSecs - elapsedTime;
						if (remainingSeconds < 5) {
							remainingSeconds = -1;
						}
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Computed remaining time : " + remainingSeconds);
				}
			}
			catch(Exception ex) {
				log.debug("Error during remaining time computing");
			}
			return remainingSeconds;
		}

		/**
		 * Copies the proxy settings from the preferences manager, reloading them first when asked;
		 * a failed reload is only logged and the cached values are used. An empty port becomes
		 * 8080. With proxy usage 0, the FTP proxy mirrors the HTTP one. Only with nonzero usage
		 * does a manual type with an empty host fall back to none. The getters must return
		 * non-null strings, since isEmpty is called on them.
		 */
		private void readProxyParameters(boolean forceReload) {
			if (forceReload) {
				try {
					userPreferencesMgr.reload();
				}
				catch (Exception ex) {
					log.error(ex.getMessage());
				}
			}
			proxyType = userPreferencesMgr.getProxyType();
			httpProxyName = userPreferencesMgr.getProxyHostname();
			httpProxyPort = userPreferencesMgr.getProxyPort();
			if(httpProxyPort.isEmpty() ) {
				httpProxyPort = "8080";
			}
			proxyUse = userPreferencesMgr.getProxyUsage();
			
			if (proxyUse == 0) {
				ftpProxyName = httpProxyName;
				ftpProxyPort = httpProxyPort;
			}
			else {
				if (httpProxyName.isEmpty() && (proxyType == 2)) {
					proxyType = 0;
				}
			}
	        proxyAuth = userPreferencesMgr.getProxyAuthentication();   
	        userLogin = userPreferencesMgr.getUserLogin();
	        userPassword = userPreferencesMgr.getUserPassword();
		}
		/*
		 * Returns a size value as a description String
		 */
		private String valueString (float value, boolean hexa) {	
			// Rounds to one decimal in K or M units, using steps of 1000, or of 1024 when hexa is
			// true. For example, 1,572,864 gives "1.5 MBytes" with hexa and "1.6 MBytes" without,
			// and 999 gives "999.0 Bytes".
			String finalText = "";
			String unit = "Bytes";
			long megaDivider = 1000000;
			long kiloDivider = 1000;

			if (hexa) {
				megaDivider = 1048576;
				kiloDivider = 1024;
			}
			if (value >= megaDivider) {
				value = (Math.round((value * 10) / megaDivider)) / 10F;
				finalText = value + " M" + unit;
			}else if (value >= kiloDivider){
				value = (Math.round((value * 10)  / kiloDivider)) / 10F;
				finalText = value + " K" + unit;
			}
			else {
				value = (Math.round((value * 10)))/ 10F;
				finalText = value + " " + unit;
			}
			return(finalText);          
		}

		/**
		 * Simple Authenticator class for connections through proxy
		 *
		 */
		private class SimpleAuthenticator extends Authenticator {
			/**
			 * Installed with Authenticator.setDefault, so it answers challenges for every
			 * connection in the JVM until it is replaced or removed.
			 */
			private String userName;
			private String password;

			public SimpleAuthenticator() {}

			public SimpleAuthenticator(String userName, String password) {
				this.userName = userName;
				this.password = password;
			}
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				// The login is the proxy's: a server that asks for one gets none
				if (getRequestorType() != RequestorType.PROXY) {
					return(null);
				}
				return(new PasswordAuthentication(userName, password.toCharArray()));
			}
		}
		
		/**
		 * System proxy discovery based on proxy search.
		 */
		private class ProxyFinder {
			// System Proxy finder
			private ProxySelector proxySelector;
			
			/**
			 * Builds a selector from ProxySearch's default strategies, with a PAC cache of 32
			 * entries kept for 5 minutes per host. Any failure, even an Error, leaves the selector
			 * null, and getProxyList then returns null so the caller falls back.
			 */
			public ProxyFinder () {
				proxySelector = null;
				try {
					ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
					proxySearch.setPacCacheSettings(32, CACHE_TTL_5MINUTES, BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST );
					proxySelector = proxySearch.getProxySelector();

				}
				catch (Throwable ex) {
					log.debug("Unexpected error while initializing ProxyFinder.");
					proxySelector = null;
				}
				if (proxySelector == null) {
					log.debug("No proxySelector available.");
				}
			}
			/**
			 * A null or empty address is replaced by a fixed URL, since the selector needs a URI
			 * to choose a proxy for.
			 */
			private List<Proxy> getProxyList(String address) {
				List<Proxy> resultProxyList = null;
				try {
					if ( (address == null) || address.isEmpty()) {
						log.debug("Use dummy url for proxy detection");
						address = "http://foo.com/bar";
					}
					if (proxySelector != null) {
						resultProxyList = proxySelector.select(new URI(address));
					}
				}  
				catch(URISyntaxException | IllegalArgumentException  | NullPointerException e) {
					log.error("Error during Extended System Proxy discovery.");
				}
				catch (Exception ex) {
					log.error("Unexpected Exception during System Proxy discovery." + ex.getMessage());
				}
				return resultProxyList;
			}
		}

		/**
		 * Returns TRUE if the Error code is a retryable error, otherwise FALSE is returned.
		 * @param errorCode
		 * @return Returns TRUE if the Error code is a retryable error, otherwise FALSE
		 */
		private static boolean isRetryAbleError(int errorCode){
			// Membership test in RETRYABLE_ERROR_LIST; the int is boxed to an Integer, so contains
			// compares by value.
			boolean retryable = false;
			if (RETRYABLE_ERROR_LIST.contains(errorCode)) {
				retryable = true;
			}
			return retryable;
		}
	}
