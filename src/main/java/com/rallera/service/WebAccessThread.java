/*
 * Runs a login or account-creation request off the UI thread and reports the outcome to
 * LoginTabActivity's view-update handler as one Message, whose obj is a Boolean and whose what may
 * carry an error code. run first checks that the user name is an email address, then calls
 * validateUser or createUser, each posting the user name and password as form fields through the
 * shared WebServerPublisher. Publisher exceptions are caught in those methods and become a failure
 * result. The activity passed in must be a LoginTabActivity, because run casts it before sending.
 */
package com.rallera.service;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.rallera.Utils;
import com.rallera.WebServerPublisher;
import com.rallera.activity.LoginTabActivity;
import com.rallera.activity.tabs.LoginCustomisedTabContentFactory;
import com.rallera.exception.ApplicationWebException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WebAccessThread extends Thread {
	private static String SERVER_LOGIN_URL="https://tracking-host.example/traingdiary/loginMobile";
	private static String SERVER_CREATEUSER_URL="https://tracking-host.example/traingdiary/createUserMobile";
	private Activity activityToCallBack=null;
	private String userName=null;
	private String password=null;
	private boolean isLogin=false;
	
	public WebAccessThread(Activity activityToCallBack,String userName,String password, boolean isLoginP){
		Log.d(getClass().getName(),"In WebAccessThread constructor. isLogin parameter "+isLoginP);
		this.activityToCallBack=activityToCallBack;
		this.userName=userName;
		this.password=password;
		isLogin=isLoginP;
	}
	
	public void run(){
		Log.d(getClass().getName(),"In WebAccessThread run");
		// A single Message is built and sent once per run; its what stays 0 unless a branch below
		// sets it.
		Message booleanMessage=new Message();
		//first check if the user name is a valid email address
		if (!Utils.IsValidEmailAddress(userName)){
			booleanMessage.obj=new Boolean(false);
			booleanMessage.what=LoginTabActivity.USER_E_MAIL_INVALID;
			((LoginTabActivity)activityToCallBack).getViewUpdateHandler().sendMessage(booleanMessage);
		}else{
			// On the login path what is never set, so success and failure both arrive with what 0
			// and differ only in the Boolean.
			if (isLogin){
				if (validateUser(userName,password)){
					booleanMessage.obj=new Boolean(true);
				}else{
					booleanMessage.obj=new Boolean(false);
				}
			}else{
				//register new detail for the user
				int createUserHTTPResponse=createUser(userName,password);
				Log.i(getClass().getName(),"createUser method returned "+createUserHTTPResponse);
				// Codes up to 300 count as success, e.g. 200. Above 300 only
				// CREATE_USER_E_MAIL_ALREADY_EXISTS is passed through in what; any other code
				// becomes -1.
				if (createUserHTTPResponse<=300){
					booleanMessage.obj=new Boolean(true);
				}else{
					booleanMessage.obj=new Boolean(false);
					if (createUserHTTPResponse==LoginTabActivity.CREATE_USER_E_MAIL_ALREADY_EXISTS){
						booleanMessage.what=createUserHTTPResponse;
					}else{
						booleanMessage.what=-1;					
					}
				}
			}
			((LoginTabActivity)activityToCallBack).getViewUpdateHandler().sendMessage(booleanMessage);
		}
	}
	
	private boolean validateUser(String userName, String password){
		boolean validationReturn=false;
		WebServerPublisher webServerPublisher=WebServerPublisher.getWebServerPublisher();
		List <NameValuePair> params = new ArrayList <NameValuePair>(); 
		params.add(new BasicNameValuePair("userName",userName));
		params.add(new BasicNameValuePair("password",password));
		String url=SERVER_LOGIN_URL;
		try{
			// If the publisher throws, validationReturn keeps its initial false, so the login is
			// reported as failed.
			validationReturn=webServerPublisher.connectToWebServerPost(url, params);
		}catch (ApplicationWebException applicationException){
			applicationException.printStackTrace();
		}
		return validationReturn;
	}
	
	private int createUser(String user, String password){
		// 500 is kept when the request throws, which run treats as a failure reported with what
		// -1.
		int returnValue=500;
		WebServerPublisher webServerPublisher=WebServerPublisher.getWebServerPublisher();
		List <NameValuePair> params = new ArrayList <NameValuePair>(); 
		params.add(new BasicNameValuePair("userName",user));
		params.add(new BasicNameValuePair("password",password));
		String url=SERVER_CREATEUSER_URL;
		try{
			int httpResponseCode=webServerPublisher.connectToWebServerPostWithReturnCode(url, params);
			returnValue=httpResponseCode;
			Log.d(LoginCustomisedTabContentFactory.class.getName(),url+" "+httpResponseCode);
		}catch (ApplicationWebException applicationException){
			applicationException.printStackTrace();
		}	
		return returnValue;
	}

}
