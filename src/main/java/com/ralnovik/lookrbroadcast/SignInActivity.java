/*
 * Runs the sign-in screen and opens OnlineModeActivity once the server accepts the device.
 * onCreate fills the fields from the stored user name. The signIn click handler turns on a debug
 * mode for one fixed email and password pair. Otherwise it starts AsyncSignIn, which posts the
 * credentials through RestManager in the background. On success, onPostExecute saves the name,
 * access token and login status and moves on; on failure it shows a message from the response.
 * onResume skips the form when RalnovikUtils reports an existing login on first entry.
 */
package com.ralnovik.lookrbroadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovik.lookrbroadcast.net.InternetDecetor;
import com.ralnovik.lookrbroadcast.net.RestData;
import com.ralnovik.lookrbroadcast.net.RestManager;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity{

	private EditText mEmailText;
	private EditText mPasswordText;
	/**
	 * Error label under the form; it is cleared at each attempt and filled by a failed sign-in or
	 * token request.
	 */
	private TextView mErrorMeg;
	private RestManager mRestManager;
	private Context mContext;
	/**
	 * Stored user name and password read in onCreate; both stay "" when no name has been saved.
	 */
	private String mUser = "";
	private String mPw = "";
	
	/**
	 * Key of the JSON array in a failed response; its first string is shown as the error text.
	 */
	private static final String DEVICES = "devices";
	private static final String WECHAT_URL = "/authentications/wechat";
	private static final String WECHAT_ACCESSTOKEN_TAG = "/blank#access_token=";
	private static final String WECHAT_ERROR_TAG = "blank#error=";
	/**
	 * Set while a sign-in request is running, so repeated taps start only one AsyncSignIn.
	 */
	private boolean mIsSignIn = false;
	private boolean mAsyncInviteLock = true;
	
	@Override
	protected void onResume() {
		super.onResume();
		// mIsFirstEnter is cleared before the jump, so later resumes don't open OnlineModeActivity
		// again unless something sets the flag back.
		if(RalnovikUtils.mIsFirstEnter && RalnovikUtils.isLogin(this)){
			RalnovikUtils.mIsFirstEnter = false;
			goOnlineMode();
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    AppTracker.startTracker(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    AppTracker.stopTracker(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin2);
		mContext = this;
		mEmailText = (EditText) findViewById(R.id.signin_email);
		mPasswordText = (EditText) findViewById(R.id.signin_pw);
		mErrorMeg = (TextView) findViewById(R.id.signin_error_msg);
		mErrorMeg.setText("");

		mRestManager = RestManager.getInstance(this);
		
		// Same preferences file that DataManager uses for the version, device name and JSON cache.
		SharedPreferences sharedPrefs = getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);
		mUser = sharedPrefs.getString("USER_NAME", "");
		if(!TextUtils.isEmpty(mUser)){
			mEmailText.setText(mUser);
			// The password is read only when a user name exists; after any successful sign-in it
			// was stored as "", so the field comes back empty.
			mPw = sharedPrefs.getString("USER_PW", "");
			mPasswordText.setText(mPw);
			RalnovikUtils.USER_ID = mUser;
		}
		TypedValue value = new TypedValue();
		getResources().getValue(R.dimen.wechat_dimen, value, true);
		initSystemInfo();
	}
	
	public void signIn(View v){
		// This exact pair switches on debug mode instead of signing in; a second time it only
		// shows a notice, and in both cases no request is sent.
		if(mEmailText.getText().toString().equals("startdebug") && mPasswordText.getText().toString().equals("00000000")){
			if(RalnovikUtils.DEBUG){
				Toast.makeText(SignInActivity.this, "Already in debug mode", Toast.LENGTH_LONG).show();
			}else{
				RalnovikUtils.DEBUG = true;
				RalnovikDebug.restoreDebug(this);
				mEmailText.setText("");
				mPasswordText.setText("");
				Toast.makeText(SignInActivity.this, "Start debug", Toast.LENGTH_LONG).show();
			}
			return;
		}
		// The flag is cleared in AsyncSignIn.onPostExecute or right here when there is no network,
		// so every path reopens the button.
		if(!mIsSignIn){
			mIsSignIn = true;
			mErrorMeg.setText("");
			//need check network exist.
			if(InternetDecetor.isConnectingToInternet(this)){
				new AsyncSignIn().execute();
			}else{
				Toast.makeText(this, getResources().getString(R.string.please_check_network_cnnection), Toast.LENGTH_LONG).show();
				mIsSignIn = false;
			}
		}
	}

	/**
	 * finish() takes the sign-in screen off the back stack, so Back from the online screen doesn't
	 * return here.
	 */
	private void signinDeviceActivity(){
		Intent intent = new Intent(this, OnlineModeActivity.class);
		startActivity(intent);
		finish();
	}

	class AsyncSignIn extends AsyncTask<Void, Void, RestData>{

		@Override
		protected RestData doInBackground(Void... arg0) {
			// signOut runs before the post, so the request starts from a signed-out state.
			signOut();
			String timeStr = String.valueOf(mRestManager.getTime(true));
			RestData postResult = mRestManager.postDevice(mContext, mEmailText.getText().toString(),mPasswordText.getText().toString(),"android", timeStr, "");
			return postResult;
		}

		@Override
		protected void onPostExecute(RestData result) {
			// Cleared first, so both the success and the error branch allow another attempt.
			mIsSignIn = false;
			// Both 200 and 201 count as success.
			if(result.getStatusCode() == HttpStatus.SC_OK || result.getStatusCode() == HttpStatus.SC_CREATED){
				SharedPreferences sharedPrefs = getSharedPreferences("go.ralnovik.cc", Context.MODE_PRIVATE);
				sharedPrefs.edit().putString("USER_NAME", mEmailText.getText().toString()).commit();
				// The token signs the device in from now on; the password is not kept.
				sharedPrefs.edit().putString("USER_PW", "").commit();
				String jsonString = result.getContent();
				Log.d("BroadRest","jsonString:" + jsonString);
				// A missing or unparsable token doesn't stop the sign-in; login status is still
				// set and the next screen opens.
				if(!TextUtils.isEmpty(jsonString)){
					try {
						JSONObject object = new JSONObject(jsonString);
						if(object.has("access_token")){
							String token = object.getString("access_token");
							RalnovikUtils.setAccessToken(mContext, token);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				RalnovikUtils.setLoginStatus(mContext, true);
				RalnovikUtils.USER_ID = mEmailText.getText().toString();
				signinDeviceActivity();
			}else{
				String errorMeg = "";
				try {
					JSONObject object = new JSONObject(result.getContent());
					if(object.has(DEVICES)){
						// Example: content {"devices":["Wrong password"]} shows "Wrong password";
						// anything that doesn't parse leaves the text empty.
						errorMeg = object.getJSONArray(DEVICES).getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(TextUtils.isEmpty(errorMeg)){
					// Falls back to a message chosen by ErrorManager from the HTTP status code.
					errorMeg = ErrorManager.getErrorMessage(mContext, result.getStatusCode());
				}
				mErrorMeg.setText(errorMeg);
			}
		}

	}

	
	/**
	 * Sends the same post as AsyncSignIn but only reports success; it stores no preferences, token
	 * or login status.
	 */
	class AsyncSignUp extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... arg0) {
			String timeStr = String.valueOf(mRestManager.getTime(true));
			RestData postResult = mRestManager.postDevice(mContext,mEmailText.getText().toString(),mPasswordText.getText().toString(),"android", timeStr, "");
			if(postResult.getStatusCode() == HttpStatus.SC_OK || postResult.getStatusCode() == HttpStatus.SC_CREATED){
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				RalnovikUtils.USER_ID = mEmailText.getText().toString();
				signinDeviceActivity();
			}
		}

	}

	/**
	 * Registers the device using the id passed as the first execute argument instead of an email
	 * and password.
	 */
	class AsyncGetDeviceAccessToken extends AsyncTask<String, Void, RestData>{

		@Override
		protected RestData doInBackground(String... arg0) {
			signOut();	
			String uuId = arg0[0];
			String timeStr = String.valueOf(mRestManager.getTime(true));
			RestData postResult = mRestManager.registerDevice(mContext,"android", timeStr, uuId);
			
			return postResult;
		}

		@Override
		protected void onPostExecute(RestData result) {
			String token = "";
			String jsonString = result.getContent();
			try {
				JSONObject object = new JSONObject(jsonString);
				if(object.has("access_token")){
					token = object.getString("access_token");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Success here depends only on whether a token came back, not on the status code.
			if(!TextUtils.isEmpty(token)){
				RalnovikUtils.setAccessToken(mContext, token);
				RalnovikUtils.setLoginStatus(mContext, true);
				signinDeviceActivity();
			}else{
				String errorMeg = "";
				try {
					JSONObject object = new JSONObject(result.getContent());
					if(object.has(DEVICES)){
						errorMeg = object.getJSONArray(DEVICES).getString(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(TextUtils.isEmpty(errorMeg)){
					errorMeg = ErrorManager.getErrorMessage(mContext, result.getStatusCode());
				}
				mErrorMeg.setText(errorMeg);
			}
		}

	}

	private void goOnlineMode(){
		Intent intent = new Intent(this, OnlineModeActivity.class);
		// Unlike signinDeviceActivity, this leaves the sign-in screen open beneath the new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
