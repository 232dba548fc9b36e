/*
 * Sends device registration, progress, version, time, observation and hotfix requests to endpoints
 * under RalnovikUtils.getHost() through one lazily created instance. Public methods build form or
 * query pairs, often with an optional locale first, and hand them to the private get, post or
 * patch helpers. Each helper creates a new DefaultHttpClient with fixed timeouts, adds a Bearer
 * header when a token is present, and shuts the client down in finally. getDevice and signUpDevice
 * store any access_token found in the reply through RalnovikUtils.setAccessToken; later calls read
 * that token back. The public methods are synchronized on the instance, and the static mTimeStamp
 * caches the server time.
 */
package com.ralnovik.lookrbroadcast.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.TextUtils;

import com.ralnovik.lookrbroadcast.RalnovikDebug;
import com.ralnovik.lookrbroadcast.RalnovikUtils;
import com.ralnovik.lookrbroadcast.data.DataParser;
import com.ralnovik.lookrbroadcast.data.HotfixData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RestManager {

    private final static String TAG = "RestManager";
	/**
	 * Created on the first getInstance call and kept for the process, together with the Context
	 * passed on that first call.
	 */
	private static RestManager mRestManager;
	private Context mContext;
	
	/**
	 * Appended last to every signature string hashed here, including getTTSSHA.
	 */
	private static final String API_SECRET = RalnovikUtils.getSecretKey();
    /**
     * Ends with "/" so that each endpoint path below can be appended directly.
     */
    private static final String HOST = RalnovikUtils.getHost() + "/";
    private static final String DEVICE = HOST + "api/v1/device";
    private static final String GET_TIME = HOST + "api/v1/system/time";
    private static final String OBSERVATIONS = HOST + "api/v1/device/observations";
    private static final String HOTFIX = HOST + "api/v1/system/hotfix";
	
	private static final String UID = "uid";
	private static final String EMAIL = "email";
	private static final String PASSWROD = "password";
	private static final String TIME_STAMP = "timestamp";
	private static final String SIGNATURE = "signature";
    private static final String SIGNATURE_ALGO = "SHA1";
    private static final String AUTHORIZATION = "Authorization";
	private static final String PLATFORM = "platform";
	private static final String CLIENT_VERSION = "client_version";
	private static final String OS_VERSION = "os_version";
	private static final String ACCESS_TOKEN = "access_token";
    private static final String TOTAL_VOLUME = "total_volume";
    private static final String DOWNLOADED_VOLUME = "downloaded_volume";
    private static final String DATA = "data";
	private static final String LOCALE = "locale";
    private static final String APP_VERSION = "app_version";
	private static final String SPECIFIC_TYPE = "specific_type";
	private static final String LOGS = "logs";
	private static final String ICON = "icon";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	
    /**
     * The timeouts are in milliseconds: 5 s to connect and 10 s without data on the socket.
     * BUFFER_SIZE is in bytes.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int SO_TIMEOUT = 10000;
    private static final int BUFFER_SIZE = 8192;
    
    /**
     * A value of 0 means no server time has been read yet. The field is static, so the cached time
     * is shared across instances.
     */
    private static long mTimeStamp = 0L;
	
	private RestManager(Context context) {
		mContext = context;
	}
	
	/**
	 * The context argument is used only when the instance does not exist yet; later calls return
	 * the existing one and ignore it.
	 */
	public static RestManager getInstance(Context context) {
		if (mRestManager == null) {
			mRestManager = new RestManager(context);
		}
		return mRestManager;
	}

    public synchronized String checkObservations() {
        RalnovikDebug.LogD(TAG, "checkObservations");
        // Returns get's raw string: the body on 200 or 201, otherwise the status line or an
        // exception message.
        return get(OBSERVATIONS, RalnovikUtils.getAccessToken(mContext));
    }
	
	public synchronized void putDownlodProgress(long downloaded, long total) {
		List<NameValuePair> params;

		String locale = RalnovikUtils.getLocale(mContext);
		// The list is sized for 3 pairs when a locale is added and 2 otherwise; the same pattern
		// sizes the lists in the methods below.
		if (!TextUtils.isEmpty(locale)) {
			params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair(LOCALE, locale));
		} else {
			params = new ArrayList<NameValuePair>(2);
		}
		params.add(new BasicNameValuePair(DOWNLOADED_VOLUME, String.valueOf(downloaded)));
		params.add(new BasicNameValuePair(TOTAL_VOLUME, String.valueOf(total)));
		// patch's response string is discarded, so the caller is never told whether the request
		// failed.
		patch(DEVICE, params);
	}
	
	public synchronized void putDownlodFinish(long total) {
		List<NameValuePair> params;

		String locale = RalnovikUtils.getLocale(mContext);
		if (!TextUtils.isEmpty(locale)) {
			params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair(LOCALE, locale));
		} else {
			params = new ArrayList<NameValuePair>(2);
		}
		// Sends total as both the downloaded and the total volume, so the server sees the download
		// as fully done.
		params.add(new BasicNameValuePair(DOWNLOADED_VOLUME, String.valueOf(total)));
		params.add(new BasicNameValuePair(TOTAL_VOLUME, String.valueOf(total)));
		patch(DEVICE, params);
	}

	public synchronized long getTime(boolean checkServer) {
        RalnovikDebug.LogD(TAG, "getTime");
		// Returns the cache unless a refresh is requested or nothing has been cached yet.
		if (!checkServer && mTimeStamp > 0) {
			return mTimeStamp;
		}
		String ret = get(GET_TIME, RalnovikUtils.getAccessToken(mContext));
		// On a non-2xx reply, ret holds a status line, which fails JSON parsing. The exception is
		// caught, and the previous mTimeStamp, possibly 0, is returned.
		if (!TextUtils.isEmpty(ret)) {
			try {
				JSONObject obj = new JSONObject(ret);
				if (obj.has(DATA)) {
					// The value is read as an int and then widened into the long cache.
					mTimeStamp = obj.getInt(DATA);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mTimeStamp;
	}
	
	public synchronized RestData registerDevice(Context context, String platform, String ts, String access_token) {
        RalnovikDebug.LogD(TAG, "registerDevice");
		
		// The signature is the SHA-1 of plain concatenation with no separators. For example,
		// platform "android" and ts "1000" hash "android1000" + signature uid + key. The signature
		// uses getSignatureUid, while the uid field sent below uses getUid.
		String signature = RalnovikUtils.sha1Hash(platform + ts + RalnovikUtils.getSignatureUid(context)
                + API_SECRET);
        
        List<NameValuePair> params;
        
        String locale = RalnovikUtils.getLocale(mContext);
        if (!TextUtils.isEmpty(locale)) {
            params = new ArrayList<NameValuePair>(5);
            params.add(new BasicNameValuePair(LOCALE, locale));
        } else {
            params = new ArrayList<NameValuePair>(4);
        }
        params.add(new BasicNameValuePair(UID, RalnovikUtils.getUid(context)));

        params.add(new BasicNameValuePair(TIME_STAMP, ts));
		params.add(new BasicNameValuePair(PLATFORM, platform));
		params.add(new BasicNameValuePair(SIGNATURE, signature));
        
        // Authorizes with the token passed in rather than the stored one, and returns the status
        // and body for the caller to inspect.
        return post(DEVICE, params, access_token);
	}
	
	public synchronized RestData postDevice(Context context, String email, String password, String platform, 
			String ts, String access_token) {
        RalnovikDebug.LogD(TAG, "postDevice");
		
		// Signed exactly as in registerDevice; the email and password are sent in the form but are
		// not part of the hash.
		String signature = RalnovikUtils.sha1Hash(platform + ts + RalnovikUtils.getSignatureUid(context)
                + API_SECRET);
        
        List<NameValuePair> params;
        
        String locale = RalnovikUtils.getLocale(mContext);
        if (!TextUtils.isEmpty(locale)) {
            params = new ArrayList<NameValuePair>(7);
            params.add(new BasicNameValuePair(LOCALE, locale));
        } else {
            params = new ArrayList<NameValuePair>(6);
        }
        params.add(new BasicNameValuePair(EMAIL, email));
        params.add(new BasicNameValuePair(PASSWROD, password));
        params.add(new BasicNameValuePair(UID, RalnovikUtils.getUid(context)));

        params.add(new BasicNameValuePair(TIME_STAMP, ts));
		params.add(new BasicNameValuePair(PLATFORM, platform));
		params.add(new BasicNameValuePair(SIGNATURE, signature));
        
        return post(DEVICE, params, access_token);
	}
	
	public synchronized JSONObject getDevice() {
        RalnovikDebug.LogD(TAG, "getDevice");
        // Returns null when the reply is empty or is not JSON, for example a status line.
        // Otherwise it returns the parsed object, after saving any access_token it contains.
        String ret = get(DEVICE, RalnovikUtils.getAccessToken(mContext));
        JSONObject obj = null;
        if (!TextUtils.isEmpty(ret)) {
            try {
                obj = new JSONObject(ret);
                if (obj.has(ACCESS_TOKEN)) {
                    RalnovikUtils.setAccessToken(mContext, obj.getString(ACCESS_TOKEN));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return obj;
	}
	
	/**
	 * Sends the same fields and signature as registerDevice, but authorizes with the stored token
	 * and parses the reply itself.
	 */
	public synchronized JSONObject signUpDevice(Context context, String platform, String ts) {
        RalnovikDebug.LogD(TAG, "signUpDevice");
		
		String signature = RalnovikUtils.sha1Hash(platform + ts + RalnovikUtils.getSignatureUid(context)
                + API_SECRET);
        
        List<NameValuePair> params;
        
        String locale = RalnovikUtils.getLocale(mContext);
        if (!TextUtils.isEmpty(locale)) {
            params = new ArrayList<NameValuePair>(5);
            params.add(new BasicNameValuePair(LOCALE, locale));
        } else {
            params = new ArrayList<NameValuePair>(4);
        }
        params.add(new BasicNameValuePair(UID, RalnovikUtils.getUid(context)));

        params.add(new BasicNameValuePair(TIME_STAMP, ts));
		params.add(new BasicNameValuePair(PLATFORM, platform));
		params.add(new BasicNameValuePair(SIGNATURE, signature));
        
		// post stores the body for every status, so a JSON error reply that contains access_token
		// still replaces the stored token.
		String ret = post(DEVICE, params, RalnovikUtils.getAccessToken(mContext)).getContent();
		JSONObject obj = null;
        if (!TextUtils.isEmpty(ret)) {
        	try {
				obj = new JSONObject(ret);
				if (obj.has(ACCESS_TOKEN)) {
					RalnovikUtils.setAccessToken(mContext, obj.getString(ACCESS_TOKEN));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return obj;
	}

    /**
     * Reports the given client version together with this package's versionName, through the same
     * PATCH path as the progress updates.
     */
    public synchronized void updateFinish(String version) {
		List<NameValuePair> params;

		String locale = RalnovikUtils.getLocale(mContext);
		if (!TextUtils.isEmpty(locale)) {
			params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair(LOCALE, locale));
		} else {
			params = new ArrayList<NameValuePair>(2);
		}
		params.add(new BasicNameValuePair(CLIENT_VERSION, version));
		params.add(new BasicNameValuePair(APP_VERSION, getVersionName()));
		patch(DEVICE, params);
    }

    /**
     * The hotfix the server offers this app version; its download is "" when there is none.
     */
    public synchronized HotfixData getHotfix() {
        // These pairs go into the URL query string, not into a body.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair(APP_VERSION, getVersionName()));
        params.add(new BasicNameValuePair(PLATFORM, "android"));
        String ret = get(HOTFIX, params, RalnovikUtils.getAccessToken(mContext));
        JSONObject obj = null;
        try {
            // If ret is not valid JSON, obj stays null and DataParser.parseHotfix receives null.
            obj = new JSONObject(ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DataParser.parseHotfix(obj);
    }

	private String patch(String url, List<NameValuePair> params) {
		// Returns the body on 200 or 201, the status line for other codes, or the exception
		// message for encoding and I/O failures. After any other Exception or an OutOfMemoryError,
		// it returns the empty string it started with.
		String response = "";

        RalnovikDebug.LogD(TAG, "patch");

		// A new client is built for every call. The finally block shuts down its connection
		// manager, so no connection outlives the call.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);
		httpPost.setParams(httpParams);

		// the server receives PATCH through a POST with a method override header
		httpPost.addHeader("X-HTTP-Method-Override", "PATCH");
		// Unlike post and get, which take a token argument, patch always reads the stored token.
		if (!TextUtils.isEmpty(RalnovikUtils.getAccessToken(mContext))) {
			httpPost.setHeader("Authorization", "Bearer " + RalnovikUtils.getAccessToken(mContext));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpContext httpContext = new BasicHttpContext();
			HttpResponse httpResponse = client.execute(httpPost, httpContext);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				response = EntityUtils.toString(httpResponse.getEntity());
			} else {
				response = httpResponse.getStatusLine().toString();
			}
		} catch (UnsupportedEncodingException exception) {
			response = exception.getMessage();
			exception.printStackTrace();
		} catch (ClientProtocolException exception) {
			response = exception.getMessage();
			exception.printStackTrace();
		} catch (IOException exception) {
			response = exception.getMessage();
			exception.printStackTrace();
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		} finally {
			client.getConnectionManager().shutdown();
		}
        RalnovikDebug.LogD(TAG, url + " : " + response);
		return response;
	}

	private RestData post(String url, List<NameValuePair> params, String auth_token) {
		return post(url, params, null, auth_token);
	}
	
	/**
	 * Records the status code of every response and stores the body for every status, including
	 * errors. If no response arrives, the status stays -1 and the content is the exception's
	 * message, which can be null.
	 */
	private RestData post(String url, List<NameValuePair> params, HttpEntity multipartEntity, String auth_token) {
		RestData dc = new RestData();
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);
		httpPost.setParams(httpParams);

		if (!TextUtils.isEmpty(auth_token)) {
			httpPost.setHeader(AUTHORIZATION, "Bearer " + auth_token);
		}

		try {
			// The multipart entity is set second, so when both are given it replaces the form
			// body.
			if (params != null)
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			if (multipartEntity != null)
				httpPost.setEntity(multipartEntity);

			HttpContext httpContext = new BasicHttpContext();
			HttpResponse httpResponse = client.execute(httpPost, httpContext);
			dc.setStatusCode(httpResponse.getStatusLine().getStatusCode());
			// The three branches store the body in the same way; only the status code recorded
			// above tells them apart.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                dc.setContent(EntityUtils.toString(httpResponse.getEntity()));
            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                dc.setContent(EntityUtils.toString(httpResponse.getEntity()));
            } else {
                String ret = EntityUtils.toString(httpResponse.getEntity());
                dc.setContent(ret);
            }
		} catch (UnsupportedEncodingException exception) {
            dc.setContent(exception.getMessage());
			exception.printStackTrace();
		} catch (ClientProtocolException exception) {
            dc.setContent(exception.getMessage());
			exception.printStackTrace();
		} catch (IOException exception) {
            dc.setContent(exception.getMessage());
			exception.printStackTrace();
		} catch (Exception e) {
            dc.setContent(e.getMessage());
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
            dc.setContent(e.getMessage());
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		// Runs after every post and get, once the client has been shut down.
		System.gc();
        RalnovikDebug.LogD(TAG, url + ", Content: " + dc.getContent());
		return dc;
	}
	
	private String get(String url, String auth_token) {
		return get(url, null, auth_token);
	}

	/**
	 * Query pairs are appended through Uri.Builder, which encodes each value. For example,
	 * app_version=1.2 and platform=android on the hotfix URL give
	 * ".../api/v1/system/hotfix?app_version=1.2&platform=android". A null params value leaves the
	 * URL unchanged.
	 */
	private String get(String url, List<NameValuePair> params, String auth_token) {
		String response = "";
		HttpRequestBase httpRequest;
		
		if (params != null) {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			Uri httpUri = null;
			for (int i = 0; i < params.size(); i++) {
				builder.appendQueryParameter(params.get(i).getName(), params.get(i).getValue());
			}
			httpUri = builder.build();
			httpRequest = new HttpGet(httpUri.toString());
		} else {
			httpRequest = new HttpGet(url);
		}
		
		if (!TextUtils.isEmpty(auth_token)) {
			httpRequest.setHeader(AUTHORIZATION, "Bearer " + auth_token);
		}

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpParams, BUFFER_SIZE);
		httpRequest.setParams(httpParams);
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();

		try {
			HttpResponse httpResponse = client.execute(httpRequest, httpContext);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK  || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                // A 200 or 201 body is decoded as UTF-8. Any other code returns the status line
                // text instead, such as "HTTP/1.1 404 Not Found", which callers must not mistake
                // for JSON.
                response = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            } else {
                response = httpResponse.getStatusLine().toString();
            }
		} catch (UnsupportedEncodingException exception) {
			response = exception.getMessage();
			exception.printStackTrace();
		} catch (ClientProtocolException exception) {
			response = exception.getMessage();
			exception.printStackTrace();
		} catch (IOException exception) {
			response = exception.getMessage();
			exception.printStackTrace();
		} catch (Exception e) {
			// A generic Exception returns its message. An OutOfMemoryError leaves the empty string
			// in place.
			response = e.getMessage();
		} catch (OutOfMemoryError e) {
		} finally {
			client.getConnectionManager().shutdown();
		}
		System.gc();
        RalnovikDebug.LogD(TAG, url + " : " + response);
		return response;
	}
	
    /**
     * Static, and it needs no network call. For the text "hi", it hashes "androidhitts" + key.
     */
    public static String getTTSSHA(String text) {
        return RalnovikUtils.sha1Hash("android" + text + "tts" + API_SECRET);
    }

    private String getVersionName() {
        // Falls back to "" when the package info cannot be found; the 0 flag requests no extra
        // package details.
        String versionName = "";
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
	
}
