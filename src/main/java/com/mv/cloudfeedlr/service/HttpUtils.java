/*
 * Static helpers, each of which opens a new AndroidHttpClient, sends one request, reads the reply
 * and closes the client in finally. fetchBitmap returns a decoded image or null. The post and get
 * helpers return the response text, or "" on failure. The send helpers report true or false by
 * comparing the reply with an expected string. Error details go into the static lastError and
 * lastStatusCode, which every thread shares, so a caller must read them straight after its own
 * call. The header factories build Authorization headers for the header-list parameters.
 */
package com.mv.cloudfeedlr.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class HttpUtils {
	
	/**
	 * Holds the last IOException message, or for getRequest the body of a non-200 reply.
	 * fetchBitmap, postRequest, postJson and getRequest clear it on entry; sendRequest never
	 * touches it.
	 */
	public static String lastError = "";
	/**
	 * Written only by getRequest; it stays 0 when no reply was read.
	 */
	public static int lastStatusCode = 0;
	
	/**
	 * A null or empty url returns null without a request, and headers may be null. The status code
	 * is not checked, so an error page reaches the decoder, which returns null for data that is
	 * not an image.
	 */
	public static Bitmap fetchBitmap(Context context, String url, List headers) {
		AndroidHttpClient httpClient = null;
		
		if (url==null || url.isEmpty()) {
			return null;			
		}else {
			Log.d("HttpUtils", "icon URL: "+url);
		}

		lastError = "";
		
		try {
			if (httpClient == null)
				httpClient = AndroidHttpClient.newInstance("CloudFeedlr");

			HttpGet getRequest = new HttpGet(url);
			// a null header list means the request is sent without extra headers
			if (headers != null) {
				for (Iterator iterator = headers.iterator(); iterator
						.hasNext();) {
					Header header = (Header) iterator.next();
					getRequest.addHeader(header);
				}
			}
			InputStream iStream = httpClient.execute(getRequest).getEntity().getContent();
			
			if (iStream != null) {								
				// Decoding must finish here, before finally closes the client and with it the
				// stream.
				Bitmap bm = BitmapFactory.decodeStream(iStream);
				
				return bm;				
			}
		} catch (java.io.IOException e) {
			lastError = e.getMessage();
    		Log.e("HttpUtils", "IOException: "+e.getMessage());			
			return null;
		} catch (IllegalArgumentException ie) {
			Log.e("HttpUtils", "IllegalArgumentException "+ie.getMessage());
			return null;
		} catch (Exception eo) {
			Log.e("HttpUtils", "Exception"+eo.getMessage());
			return null;
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}

		return null;
	}
	
	/**
	 * The body is encoded with StringEntity's default charset, unlike postJson, which passes
	 * UTF-8. The reply text is returned whatever the status, and "" only after an IOException.
	 */
	public static String postRequest(String requesturl, String postText, String contentType) {
		AndroidHttpClient httpClient = null;

		Log.d("HttpUtils", "Requesturl: "+requesturl);
		Log.d("HttpUtils", "postText: "+postText);
		Log.d("HttpUtils", "contentType: "+contentType);
		
		lastError = "";
		
		try {
			if (httpClient == null)
				httpClient = AndroidHttpClient.newInstance("CloudFeedlr");

			HttpPost postRequest = new HttpPost(requesturl);
			postRequest.addHeader("Content-Type", contentType);
			postRequest.setEntity(new StringEntity(postText));
			HttpResponse rp = httpClient.execute(postRequest);
			HttpEntity resEntity = rp.getEntity();
			
			InputStreamReader inputStreamReader = new InputStreamReader(
					resEntity.getContent(), "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader, 2048);
			String line = reader.readLine();
			String responseTxt = "";
			// readLine drops line endings, so a reply of "a\nb" comes back as "ab"; the other
			// readers below join lines the same way.
			while (line != null) {
				responseTxt += line;
				line = reader.readLine();
			}
			
			Log.d("HttpUtils", "respstring: "+responseTxt);

			return responseTxt;
		} catch (java.io.IOException e) {			
			lastError = e.getMessage();
			Log.e("HttpUtils", e.getMessage());
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}

		return "";
	}

	
	
	
    /**
     * header must be non-null because it is iterated without a check. addHeader appends, so a
     * Content-Type in the list is sent alongside the JSON one. The body is returned whatever the
     * status.
     */
    public static String postJson(String requesturl, String jsonString, List header) {
    	AndroidHttpClient httpClient = null;
    	    	    	
    	Log.d("HttpUtils", "Requesturl: "+requesturl);
    	
		lastError = "";

    	try {
    		if(httpClient == null)
    			httpClient = AndroidHttpClient.newInstance("CloudFeedlr");
    		    
    		HttpPost postRequest = new HttpPost(requesturl);
    		for (Iterator iterator = header.iterator(); iterator.hasNext();) {
    			Header hdr = (Header)iterator.next();
    			postRequest.addHeader(hdr);
			}
    		
			postRequest.addHeader("Content-Type", "application/json");
    		
			postRequest.setEntity(new StringEntity(jsonString, "UTF-8"));
    		
    		HttpResponse rp = httpClient.execute(postRequest);
    		HttpEntity resEntity = rp.getEntity();
    		
            InputStreamReader inputStreamReader = new InputStreamReader(resEntity.getContent(), "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader, 2048);
            String line = reader.readLine();
            
            String responseTxt = "";
            while (line != null) {
            	responseTxt += line;
                line = reader.readLine();
            }
    		
    		return responseTxt;
    	}
    	catch (java.io.IOException e) {
    		lastError = e.getMessage(); 
    		Log.e("HttpUtils", e.getMessage());
    	}
    	finally {
    		if (httpClient!=null) {
    			httpClient.close();
    		}    		
        }
    	
    	return "";
    }
    
    /**
     * Returns the body only for status 200; any other status returns "" and leaves the body in
     * lastError and the code in lastStatusCode, so a 401 gives lastStatusCode 401. header must be
     * non-null.
     */
    public static String getRequest(String requesturl, List header) {
    	AndroidHttpClient httpClient = null;

    	Log.d("HttpUtils", "Requesturl: "+requesturl);

		lastError = "";
		lastStatusCode = 0;
		
    	try {
    		if(httpClient == null)
    			httpClient = AndroidHttpClient.newInstance("CloudFeedlr");

			HttpGet getRequest = new HttpGet(requesturl);
    		for (Iterator iterator = header.iterator(); iterator.hasNext();) {
    			Header hdr = (Header)iterator.next();
    			getRequest.addHeader(hdr);
			}
    		
    		// When the server honours this, the Content-Encoding check below inflates the stream
    		// by hand before it is read as UTF-8.
    		getRequest.addHeader("Accept-Encoding","gzip");
    		
    		HttpResponse rp = httpClient.execute(getRequest);
    		HttpEntity resEntity = rp.getEntity();
                	         
    		InputStreamReader inputStreamReader = null;
    		
            Header contentEncoding = rp.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
              	 inputStreamReader = new InputStreamReader(new GZIPInputStream(resEntity.getContent()), "UTF-8");
            } else {
              	 inputStreamReader = new InputStreamReader(resEntity.getContent(), "UTF-8");    		            	 
            }
    		
	        BufferedReader reader = new BufferedReader(inputStreamReader, 2048);
            String line = reader.readLine();
            
            String responseTxt = "";
            while (line != null) {
            	responseTxt += line;
                line = reader.readLine();
            }
            
		    lastStatusCode = rp.getStatusLine().getStatusCode();		            		          
		    		   
		    // Only exactly 200 counts as success, so a 201 or 204 reply is treated as an error.
		    if (rp.getStatusLine().getStatusCode() == 200) { // We have a success
            	return responseTxt;
            } else { // We have an error
            	lastError = responseTxt;
            	return "";
            }
    		
    	}
    	catch (java.io.IOException e) {
    		lastError = e.getMessage();
    		Log.e("HttpUtils", e.getMessage());
    	}
    	finally {
    		if (httpClient!=null) {
    			httpClient.close();
    		}    		
        }
    	
    	return "";
	}
    
    /**
     * Returns a one-element mutable list that can be passed straight as a header argument; a null
     * token becomes the text "OAuth null".
     */
    public static List createOAuthHeader(String accessToken) {
		List headers = new ArrayList<Header>();
		BasicHeader header = new BasicHeader("Authorization", "OAuth " + accessToken);
		headers.add(header);
		return headers;
    }

	/**
	 * NO_WRAP keeps line breaks out of the header value; for "a" and "b" the value is "Basic
	 * YTpi". getBytes uses the platform default charset.
	 */
	public static List createBasicHeader(String username, String password) {
		List headers = new ArrayList<Header>();
		
		String basicAuthString = username + ":" + password;
		BasicHeader header = new BasicHeader("Authorization", "Basic " + Base64.encodeToString(basicAuthString.getBytes(), Base64.NO_WRAP));
		headers.add(header);
		return headers;
	}

    /**
     * Returns true if the body equals expectedResponse, or expectedResponse is empty and the
     * status is 200, or the reason phrase equals expectedResponse. With an empty expectedResponse
     * an empty body counts as success whatever the status. expectedResponse must be non-null, and
     * header must be non-null.
     */
    private static boolean sendRequest (String requesturl, String jsonString, List header, HttpMethod method, String expectedResponse) {
       	AndroidHttpClient httpClient = null;
        	    	    	
    	Log.d("HttpUtils", "Requesturl: "+requesturl);

    	try {
        	if(httpClient == null)
        		httpClient =  AndroidHttpClient.newInstance("CloudFeedlr");

	       	// Each of the three enum constants is assigned in the switch below, so this is
	       	// non-null before use; a null method throws at the switch.
	       	HttpRequestBase gmrRequest = null;
	        
	        // create request
	        switch (method) {
	        case POST:
	        	gmrRequest = new HttpPost(requesturl);
	        	break;

	        case PUT:
	        	gmrRequest = new HttpPut(requesturl);
	        	break;
	        	
	        case DELETE:
	        	gmrRequest = new HttpDelete(requesturl);
	        	break;
	        }
	        
	        // add header
    		for (Iterator iterator = header.iterator(); iterator.hasNext();) {
    			Header hdr = (Header)iterator.next();
    			gmrRequest.addHeader(hdr);
			}
    		
    		gmrRequest.addHeader("Content-Type", "application/json");
	            
    		// Only PUT and POST carry the body; for DELETE jsonString is ignored, though
    		// Content-Type is still sent.
    		if (method == HttpMethod.PUT) {
    			((HttpPut)gmrRequest).setEntity(new StringEntity(jsonString, "UTF-8"));
    		}

    		if (method == HttpMethod.POST) {
    			((HttpPost)gmrRequest).setEntity(new StringEntity(jsonString, "UTF-8"));
    		}

    		HttpResponse rp = httpClient.execute(gmrRequest);
	    	HttpEntity resEntity = rp.getEntity();
	            
	    	InputStreamReader inputStreamReader = new InputStreamReader(resEntity.getContent(), "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader, 2048);
            String line = reader.readLine();
           
            String responseTxt = "";
            while (line != null) {
            	responseTxt += line;
                line = reader.readLine();
            }
            
            if (responseTxt.equals(expectedResponse) || (expectedResponse.isEmpty()&&rp.getStatusLine().getStatusCode() == 200)) {
            	// We have a success
            	
            	Log.d("HttpUtils", "sucess");
            	
            	return true;
            }
           
            // try response reasonphrase next
            if (rp.getStatusLine().getReasonPhrase().equals(expectedResponse)) {
            	// We have a success
            	
            	Log.d("HttpUtils", "sucess");
            	
            	return true;
            }

    		Log.d("HttpUtils", responseTxt);
    	}
    	catch (java.io.IOException e) {
    		// Connection errors only log and return false; lastError is not set here.
    		Log.e("HttpUtils", "Connection Error");
    	}
    	finally {
    		if (httpClient!=null) {
    			httpClient.close();
    		}    		
        }
    	
    	return false;
	}

    public static boolean sendPost(String requesturl, String jsonString, List header, String expectedResponse) {
    	return sendRequest(requesturl, jsonString, header, HttpMethod.POST, expectedResponse);
    }

    /**
     * The "" body is never attached, because DELETE requests carry none.
     */
    public static boolean sendDelete(String requesturl, List header, String expectedResponse) {
    	return sendRequest(requesturl, "", header, HttpMethod.DELETE, expectedResponse);
    }
    
    /**
     * Returns a bare Header rather than a list, so callers must wrap it before passing it as a
     * header argument.
     */
    public static Header createGoogleHeader(String accessToken) {
		Header header = new BasicHeader("Authorization", "GoogleLogin "
				+ accessToken);
		return header;
	}    
    
    public static boolean sendPut(String requesturl, String jsonString, List header, String expectedResponse) {
    	return sendRequest(requesturl, jsonString, header, HttpMethod.PUT, expectedResponse);
    }
}
