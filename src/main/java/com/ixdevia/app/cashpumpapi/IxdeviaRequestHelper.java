/*
 * Builds the parameter set for each server call and returns it as a Bundle that holds a Request
 * under the key "request", ready for a caller to send. Every public method first calls
 * updateRequest, which replaces the request field with a new Request to the configured server URL
 * tied to SimpleResponseTransporter. It then adds an "action" name, usually an "auth" token and
 * the call's own fields, and a "lang" code from getLangById, and puts the request into a fresh
 * Bundle. Because the field is replaced on each call, parameters never carry over from one builder
 * call to the next.
 */
package com.ixdevia.app.cashpumpapi;

import android.content.Context;
import android.os.Bundle;

import com.ixdevia.app.R;
import com.ixdevia.app.cashpumpapi.io.request.Request;
import com.ixdevia.app.cashpumpapi.io.response.SimpleResponseTransporter;
import com.ixdevia.app.entity.RegisterRequestModel;
import com.ixdevia.app.utils.Prefs;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class IxdeviaRequestHelper {

	/**
	 * Request filled by the current builder call; replaced at the start of every public method.
	 */
	private Request request;
	/**
	 * Supplies the server_url string resource and the stored language preference.
	 */
	private Context context;
	
	public IxdeviaRequestHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Whether or not a request already exists, a new Request is built, so each call starts from an
	 * empty parameter set; the URL is the server_url resource with "/" appended.
	 */
	private void updateRequest() {
		if(request == null) {
			request = new Request(context.getString(R.string.server_url) + "/",SimpleResponseTransporter.class);
		} else {
			request = new Request(context.getString(R.string.server_url) + "/",SimpleResponseTransporter.class);
		}
	}
	
	/**
	 * Carries no "auth" key, so the service's empty-token check does not apply to it.
	 */
	public Bundle getVer() {
		updateRequest();
		Bundle bundleRequest = new Bundle();
		request.addParam("action", "getVer");
		request.addParam("lang", getLangById());
		bundleRequest.putParcelable("request", request);
		return bundleRequest;
	}
	
	/**
	 * Sends the credentials with the push id and a fixed "device_type" of "1"; unlike most calls,
	 * no "auth" key is added.
	 */
	public Bundle login(String email, String password, String pushId) {
		updateRequest();
		Bundle bundleRequest = new Bundle();
		request.addParam("action", "login");
		request.addParam("email", email);
		request.addParam("password",password);
		request.addParam("push_id", pushId);
		request.addParam("device_type","1");
		request.addParam("lang", getLangById());
		bundleRequest.putParcelable("request", request);
		return bundleRequest;
	}
	
	/**
	 * Copies each model field as a text parameter, except the photo, which is attached as a file
	 * under "photo" through addExtraFile.
	 */
	public Bundle register(RegisterRequestModel requestModel) {
		updateRequest();
		Bundle bundleRequest = new Bundle();
		request.addParam("action", "register");
		request.addParam("email", requestModel.getEmail());
		request.addParam("password",requestModel.getPassword());
		request.addParam("phone",requestModel.getPhone());
		request.addParam("birth", requestModel.getBirth());
		request.addParam("nickname", requestModel.getNickname());
		request.addExtraFile("photo",requestModel.getPhoto());
		request.addParam("push_id",requestModel.getPushID());
		request.addParam("device_type","1");
		request.addParam("first_name", requestModel.getFirstName());
		request.addParam("last_name", requestModel.getLastName());
		request.addParam("lang", getLangById());
		bundleRequest.putParcelable("request", request);
		return bundleRequest;
	}
	
    /**
     * The timestamp travels as decimal text in "updated"; "id" is left out entirely when userId is
     * null.
     */
    public Bundle getUser(String globalToken, long timestamp,String userId) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getUser");
    	request.addParam("auth",globalToken);
    	request.addParam("updated",String.valueOf(timestamp));
    	if(userId != null) request.addParam("id", userId);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);	
    	return bundleRequest;
    }
    
    public Bundle verify(String globalToken, String code) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "verify");
    	request.addParam("auth",globalToken);
    	request.addParam("code", code);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * The page number is sent as text, so page 2 becomes "2"; this list call also sends
     * "device_type" "1".
     */
    public Bundle getListCPI(String globalToken,int page) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "listCPI");
    	request.addParam("auth",globalToken);
    	request.addParam("page",page+"");
    	request.addParam("lang", getLangById());
    	request.addParam("device_type", "1");
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * "category_id" is added only when it is not -1, so passing -1 leaves the field out of the
     * request.
     */
    public Bundle getListCPA(String globalToken,int page,int category_id,int state) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action","listCPA");
    	request.addParam("auth",globalToken);
    	request.addParam("page",page+"");
    	if(category_id != -1) {
    		request.addParam("category_id",category_id+"");
    	}
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Shares the "getStatusCP" action with getListCPIstate; only "type" differs, "1" here and "0"
     * there.
     */
    public Bundle getListCPAstate(String globalToken,int page,int state) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action","getStatusCP");
    	request.addParam("auth",globalToken);
    	request.addParam("page",page+"");
    	request.addParam("type","1");
    	request.addParam("device_type","1");
    	// The status sent is state minus two: state 3 sends "1", state 2 sends "0", and state 1
    	// omits the field.
    	if(state != 1) {
    		request.addParam("status",state-2+"");
    	}
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Same parameters as getListCPAstate, with the same state-minus-two status rule, except that
     * "type" is "0".
     */
    public Bundle getListCPIstate(String globalToken,int page,int state) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action","getStatusCP");
    	request.addParam("auth",globalToken);
    	request.addParam("page",page+"");
    	request.addParam("type","0");
    	request.addParam("device_type","1");
    	if(state != 1) {
    		request.addParam("status",state-2+"");
    	}
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Both flags go as decimal text, and "settings_language" is omitted when null. Categories
     * become JSON array text, so [3, 7] is sent as "[3,7]"; a null list omits the field, while an
     * empty list sends "[]".
     */
    public Bundle saveSettings(String globalToken,int setEmail,int setPush,String setLang,ArrayList<Integer> categories) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action","saveSettings");
    	request.addParam("auth",globalToken);
    	request.addParam("settings_email",setEmail+"");
    	request.addParam("settings_push",setPush+"");
    	if(setLang != null) request.addParam("settings_language", setLang);
    	if(categories != null) {
    		int categor_size = categories.size();
        	JSONArray jCategories = new JSONArray();
        	for(int i=0;i<categor_size;i++) {
        		jCategories.put(categories.get(i));
        	}
    		request.addParam("settings_category", jCategories.toString());
    	}
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Package names become JSON array text, so ["a", "b"] is sent as "[\"a\",\"b\"]"; a null list
     * omits "apps", and an empty one sends "[]".
     */
    public Bundle sendApps(String globalToken,ArrayList<String> appsList) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action","sendApps");
    	request.addParam("auth",globalToken);
    	if(appsList != null) {
    		int appsCount = appsList.size();
        	JSONArray jApps = new JSONArray();
        	for(int i=0;i<appsCount;i++) {
        		jApps.put(appsList.get(i));
        	}
        	request.addParam("apps", jApps.toString());
    	}
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Sends the push registration id together with the token under "push_id", the same key that
     * login and register use.
     */
    public Bundle logout(String globalToken,String pushRegId) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action","logout");
    	request.addParam("auth", globalToken);
    	request.addParam("push_id", pushRegId);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Page number goes as decimal text alongside the token.
     */
    public Bundle getRating(String globalToken,int page) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getRatingList");
    	request.addParam("auth", globalToken);
    	request.addParam("page", page+"");
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Needs no token; the "updated" value is sent as decimal text of the long.
     */
    public Bundle getCategory(long updated) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getCPAcats");
    	request.addParam("updated", updated+"");
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Sends only the token and language.
     */
    public Bundle getRef(String globalToken) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getRef");
    	request.addParam("auth", globalToken);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * The numeric id goes as decimal text under "id".
     */
    public Bundle getCPA(String globalToken,int id) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getCPA");
    	request.addParam("auth", globalToken);
    	request.addParam("id", id+"");
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Same set of parameters as getCPA, with "lang" added before "id".
     */
    public Bundle getCPI(String globalToken,int id) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getCPI");
    	request.addParam("auth", globalToken);
    	request.addParam("lang", getLangById());
    	request.addParam("id", id+"");
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Identifies the item by its numeric id as text, the same way getCPA does.
     */
    public Bundle deleteCP(String globalToken, int id) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action","deleteCP");
    	request.addParam("auth", globalToken);
    	request.addParam("id", id+"");
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Needs no token; only the action and the language are sent.
     */
    public Bundle getCountries() {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getCountries");
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Needs no token; only the action and the language are sent.
     */
    public Bundle getPaySystems() {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getPaySystems");
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
	}
    
    public Bundle getCurrency() {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
      	request.addParam("action", "get\u0421urrency");
      	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * The id goes under "created" and the message under "text". Attachments are numbered by list
     * position, so three files become files[0], files[1] and files[2]; a null list sends no files.
     */
    public Bundle verifyCP(String globalToken,long cpId,String message,ArrayList<File> attachments) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "verifyCP");
    	request.addParam("auth", globalToken);
    	request.addParam("created", cpId+"");
    	request.addParam("text", message);
    	if(attachments != null) {
    		int i=0;
        	for(File attachment : attachments) {
        		request.addExtraFile("files["+i+"]", attachment);
        		i++;
        	}
    	}
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);  	
    	return bundleRequest;
    }
    
    /**
     * Both id and type are sent as decimal text.
     */
    public Bundle startCP(String globalToken,int id,int type) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "startCP");
    	request.addParam("auth", globalToken);
    	request.addParam("id", id+"");
    	request.addParam("type", type+"");
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);  	
    	return bundleRequest;
    }
    
    /**
     * The page is turned into text by string concatenation, so page 0 sends "0".
     */
    public Bundle getBalanceHistory(String globalToken,int page) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getPayHistory");
    	request.addParam("auth", globalToken);
    	request.addParam("page", ""+page);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * The recipient "uto" goes as decimal text and the message under "descr"; attachments are
     * numbered files[0], files[1] and so on, as in verifyCP.
     */
    public Bundle createDialog(String globalToken,int uto,String title,String message,ArrayList<File> attachments) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "createDialog");
    	request.addParam("auth", globalToken);
    	request.addParam("uto", String.valueOf(uto));
    	request.addParam("title", title);
    	request.addParam("descr", message);
    	if(attachments != null) {
    		int i=0;
        	for(File attachment : attachments) {
        		request.addExtraFile("files["+i+"]", attachment);
        		i++;
        	}
    	}
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);  	
    	return bundleRequest;
    }
    
    /**
     * Every value arrives as a string and is added unchanged, including the password, which
     * travels next to the token.
     */
    public Bundle outputMoney(String globalToken,String transactionCard,String tCurrency,String pSystem,String money,String password) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "outputMoney");
    	request.addParam("auth", globalToken);
    	request.addParam("transaction_card", transactionCard);
    	request.addParam("transaction_currency", tCurrency);
    	request.addParam("pay_systems", pSystem);
    	request.addParam("money", money);
    	request.addParam("password", password);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);  	
    	return bundleRequest;
    }
    
    /**
     * Sends only the token and language.
     */
    public Bundle getListCounts(String globalToken) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getListCounts");
    	request.addParam("auth", globalToken);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * The given countId is sent under the key "status".
     */
    public Bundle resetList(String globalToken,String countId) {
      	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "resetList");
    	request.addParam("auth", globalToken);
    	request.addParam("status", countId);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Sends only the token and language.
     */
    public Bundle getCounts(String globalToken) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getCounts");
    	request.addParam("auth", globalToken);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }

    /**
     * Maps the stored language index to a code: 0 gives "ru", 1 gives "en", and any other value
     * returns the initial empty string. The preference is read on every call, so a change applies
     * to the next request built.
     */
    private String getLangById() {
    	String lang = "";
    	switch (Prefs.getLanguage(context)) {
		case 0: 
			lang = "ru";
			break;
		case 1:
			lang = "en";
			break;
		default:
			break;
		}
    	return lang;
    }
    
    /**
     * The page is converted with String.valueOf, so page 3 sends "3".
     */
    public Bundle listDialog(String globalToken,int page) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "listDialog");
    	request.addParam("auth", globalToken);
    	request.addParam("page", String.valueOf(page));
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    
    /**
     * Sends the dialog's "did" string with the page number, so one dialog can be fetched page by
     * page.
     */
    public Bundle getDialog(String globalToken,int page,String did) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "getDialog");
    	request.addParam("auth", globalToken);
    	request.addParam("page", String.valueOf(page));
    	request.addParam("did", did);
    	request.addParam("lang", getLangById());
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
    /**
     * Unlike most builders, "lang" is added before the attachments, which are numbered files[0],
     * files[1] and so on; a null list sends no files.
     */
    public Bundle ansDialog(String globalToken,String did,String description,ArrayList<File> files) {
    	updateRequest();
    	Bundle bundleRequest = new Bundle();
    	request.addParam("action", "ansDialog");
    	request.addParam("auth", globalToken);
    	request.addParam("did", did);
    	request.addParam("descr", description);
    	request.addParam("lang", getLangById());
    	if(files != null) {
    		int i=0;
        	for(File file : files) {
        		request.addExtraFile("files["+i+"]", file);
        		i++;
        	}
    	}
    	bundleRequest.putParcelable("request", request);
    	return bundleRequest;
    }
}
