/*
 * Builds one form-style parameter map per server action and posts it through Retrofit proxies from
 * the application's RestAdapter, then pushes every outcome to the registered OnResponseListener
 * observers, tagged with a RequestType. Each public request method puts an "action" name, its
 * arguments and usually the UI language into the map. It then calls createSimpleRequest, or
 * createFileRequest when parts are attached. Both allow one request per RequestType at a time
 * through the shared tasks set, and both route replies through deliverResult. deliverResult
 * forwards usable JSON, turns empty bodies and transport failures into an "errors_" object, and
 * for other error codes first fetches error descriptions with a getErrors call. Results are pushed
 * to the observers and not kept in any field, so listeners must be registered before the request
 * is sent.
 */
package com.ixdevia.app.server_api_new;

import android.content.Context;
import android.util.Log;

import com.ixdevia.app.R;
import com.ixdevia.app.application.App;
import com.ixdevia.app.entity.ErrorModel;
import com.ixdevia.app.entity.RegisterRequestModel;
import com.ixdevia.app.observers.OnResponseListener;
import com.ixdevia.app.observers.SubjectRequest;
import com.ixdevia.app.server_api_new.requests.ApiPostFiles;
import com.ixdevia.app.server_api_new.requests.ApiPostSimple;
import com.ixdevia.app.utils.Prefs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Deliver communication with server.
 */

public class RequestHelper implements SubjectRequest 
{

	private static final String TAG = "RequestHelper";
	/**
	 * Taken once from the App in the constructor. Every request method creates its Retrofit proxy
	 * from it, including the getErrors lookup that deliverResult sends.
	 */
	private final RestAdapter restAdapter;
    /**
     * Listeners are notified in registration order. Nothing stops the same listener being added
     * twice, and then it hears each event twice.
     */
    private ArrayList<OnResponseListener> observers = new ArrayList<OnResponseListener>();
    /**
     * Used for the language preference, string resources and the local error table. It must be the
     * App instance, since the constructor casts it.
     */
    private Context context;
    
    /**
     * Holds the ordinals of the RequestTypes whose request is in flight. A type is added before
     * sending and removed only after its observers were notified. So a second call of the same
     * type in the meantime is dropped without any callback, and so is an observer that reissues
     * that type from inside onGetResponse.
     */
    private Set<Integer> tasks = new HashSet<Integer>();


	@Override
	public void registerObserver(OnResponseListener o)
	{
		observers.add(o);

	}

	@Override
	public void removeObserver(OnResponseListener o)
	{
		// indexOf matches by equals, so only the first matching entry is removed, and a listener
		// that was never registered is ignored.
		int i = observers.indexOf(o);
		if (i >= 0) {
			observers.remove(i);
		}
	}

	@Override
	public void notifyObservers(RequestType type, JSONObject jsonObject)
	{
		// If a listener registers or removes an observer while it is being notified, the ArrayList
		// iterator throws ConcurrentModificationException on its next step. The exception is
		// caught and printed, and listeners later in the list do not receive this event.
		try 
		{
			for (OnResponseListener observer : observers) 
			{
				observer.onGetResponse(type, jsonObject);
				Log.d(TAG, "notifyObservers: observer: " + observer.getClass().getSimpleName() + " type: " + type);
			}
        }
        catch (ConcurrentModificationException e)
        {
            e.printStackTrace();
        }

	}
  



	/**
	 * Each constant tags results for observers and, by its ordinal, keys the in-flight set.
	 * Several methods share a constant: slogin reports as login, both status lists as getStatusCP,
	 * and denyOutput as deleteTrasaction. A getErrors lookup reports under the type of the request
	 * it explains.
	 */
	public enum RequestType {
		getVer,
		login,
        register,
        getUser,
		forgotPassword,
		editUSer,
        verify,
        listCPI,
        listCPA,
        getStatusCP,
        saveSettings,
        sendApps,
        logout,
        getRatingList,
        getCPAcats,
        getRef,
        getCPA,
        getCPI,
        deleteCP,
        getCountries,
        getPaySystems,
        getCurrency,
        verifyCP,
        startCP,
        startCP_Video,
        getPayHistory,
        createDialog,

        outputMoney,
        getListCounts,
        resetList,
        getCounts,
        getCours,
        listDialog,
        getDialog,
        ansDialog,
        deleteTrasaction,
        banList,

        lastEnter,
        reward,

        GETDEVICEIND,
        GET_LAST_ENTER_TIME,
        CONFIRM_VIDEO,

    }

	public RequestHelper(Context context){
		
		this.context = context;
		// The cast requires that the Context passed in is the App instance itself; any other
		// Context throws ClassCastException here.
		restAdapter = ((App)context).getRestAdapter();
		

	}
	
	public void getVer(){
		
		// Needs only the action and language, so this call can be made before login, as it sends
		// no auth.
		Map<String, String> params = new HashMap<String, String>(2);
		params.put("action", "getVer");
		params.put("lang", getLangById());
		createSimpleRequest(RequestType.getVer, params);
    	
	}
    
    public void login(String email, String password, String gcmID){
		
    	Map<String, String> params = new HashMap<String, String>(6);
    	params.put("action", "login");
    	params.put("email", email);
    	params.put("password", password);
    	params.put("push_id", gcmID);
    	// The "device_type" value "1" is a fixed literal, sent the same way by every method here
    	// that includes the key.
    	params.put("device_type", "1");
    	params.put("lang", getLangById());
    	createSimpleRequest(RequestType.login, params);
    	
    }

    /**
     * Reports under RequestType.login, so observers cannot tell its reply from a password login.
     * While either one is in flight, the other is dropped by the tasks check.
     */
    public void slogin(String type, String access_token, String gcmID)
    {

        Map<String, String> params = new HashMap<String, String>(6);
        params.put("action", "slogin");
        params.put("type", type);
        params.put("access_token", access_token);
        params.put("push_id", gcmID);
        params.put("device_type", "1");
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.login, params);
    }

    public void getUser(String auth, long update, String id){

        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "getUser");
        params.put("auth", auth);
        // The "updated" value is the current time in whole Unix seconds; the update argument is
        // not read. For example, a clock reading of 5,999 ms sends "5".
        params.put("updated", String.valueOf(new Date().getTime() / 1000));
        // The "id" key is added only for a non-null id; without it the request carries auth alone.
        if (id != null)
            params.put("id", id);
        params.put("lang", getLangById());
        Log.d(TAG, "getCountry, bundle: " + params.keySet());
        createSimpleRequest(RequestType.getUser, params);
    }

    /**
     * Sends no "lang" key and reports its reply as RequestType.forgotPassword.
     */
    public void recoverPassword(String email){

    	Map<String, String> params = new HashMap<String, String>(2);
    	params.put("action", "forgotPassword");
    	params.put("email", email);
    	createSimpleRequest(RequestType.forgotPassword, params);
    	
    }

    public void editUser(String auth, String email, String phone, String nick, String promocode, String password){

    	Map<String, String> params = new HashMap<String, String>(5);
    	params.put("action", "updateUser");
        params.put("auth", auth);
        params.put("email", email);
        params.put("phone", phone);
        params.put("nickname", nick);
        params.put("password", password);
        // A promo code is sent only when it is non-empty, so promocode must not be null here. The
        // other fields are put as given, nulls included.
        if (!(promocode.length() == 0))
            params.put("promo_code", promocode);
        params.put("lang", getLangById());
    	createSimpleRequest(RequestType.editUSer, params);

    }


    /**
     * Always goes out as a multipart file request. Without a photo the files map stays empty; a
     * photo is attached as application/octet-stream under the part name "photo".
     */
    public void register(RegisterRequestModel registerRequestModel)
    {
    	Map<String, String> params = new HashMap<String, String>(11);
    	Map<String, TypedFile> files=new HashMap<String, TypedFile>(1);
    	params.put("action", "register");
        params.put("email", registerRequestModel.getEmail());
        params.put("password", registerRequestModel.getPassword());
        params.put("phone", registerRequestModel.getPhone());
        params.put("birth", registerRequestModel.getBirth());
        params.put("nickname", registerRequestModel.getNickname());
        if (registerRequestModel.getPhoto() != null){

            TypedFile file = new TypedFile("application/octet-stream",registerRequestModel.getPhoto());
            files.put("photo", file);

        }
        params.put("push_id", registerRequestModel.getPushID());
        params.put("device_type", "1");
        params.put("first_name", registerRequestModel.getFirstName());
        params.put("last_name", registerRequestModel.getLastName());
        params.put("lang", getLangById());
    	createFileRequest(RequestType.register, params, files);
    	
    }

    public void listDialog(String auth, int page){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "listDialog");
        params.put("auth", auth);
        params.put("page", String.valueOf(page));
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.listDialog, params);
    }

    /**
     * Unlike getUser, the caller's update value is sent as "updated", as decimal text. The reply
     * is tagged getCPAcats.
     */
    public void getCategory(long update){
            Map<String, String> params = new HashMap<String, String>(3);
            params.put("action", "getCPAcats");
            params.put("updated", "" + update);
            params.put("lang", getLangById());
            createSimpleRequest(RequestType.getCPAcats, params);
    }

    public void getCurrency(){
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("action", "getСurrency");
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getCurrency, params);
    }

    public void getPaySystems(){
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("action", "getPaySystems");
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getPaySystems, params);
    }

    public void getCounts(String auth){
        Map<String, String> params = new HashMap<String, String>(3);
        params.put("action", "getCounts");
        params.put("auth", auth);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getCounts, params);
    }

    /**
     * The server action is "getCourse", while the reply is tagged getCours.
     */
    public void getCours(String auth){
        Map<String, String> params = new HashMap<String, String>(3);
        params.put("action", "getCourse");
        params.put("auth", auth);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getCours, params);
    }

    public void getCountries(){
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("action", "getCountries");
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getCountries, params);
    }

    public void verify(String auth, String code){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "verify");
        params.put("auth", auth);
        params.put("code", code);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.verify, params);

    }

    public void getListCPI(String auth, int page){



        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "listCPI");
        params.put("auth", auth);
        // The page number is sent as decimal text, so 2 becomes "2".
        params.put("page", "" + page);
        params.put("lang", getLangById());
        params.put("device_type", "1");
        createSimpleRequest(RequestType.listCPI, params);

    }

    public void getListCPA(String auth, int page, int category_id, int country_id){


        Map<String, String> params = new HashMap<String, String>(6);
        params.put("action", "listCPA");
        params.put("auth", auth);
        params.put("page", "" + page);
        // A category_id of -1 means no category filter and leaves the key out. country_id is
        // always sent, even when it is -1.
        if (category_id != -1)
            params.put("category_id",""+category_id);
        params.put("lang", getLangById());
        params.put("country_id", ""+country_id);

        createSimpleRequest(RequestType.listCPA, params);

    }

    public void getListCPAstate(String auth, int page, int status){

        Map<String, String> params = new HashMap<String, String>(7);
        params.put("action", "getStatusCP");
        params.put("auth", auth);
        params.put("page", "" + page);
        params.put("type", "1");
        params.put("device_type", "1");
        // A status of 1 sends no status key. Any other value is shifted down by two, so 2 sends
        // "0" and 3 sends "1". The type value "1" separates this list from getListCPIstate, which
        // sends "0".
        if (status != 1)
            params.put("status", "" + (status - 2));
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getStatusCP, params);

    }

    public void getListCPIstate(String auth, int page, int status){

        Map<String, String> params = new HashMap<String, String>(7);
        params.put("action", "getStatusCP");
        params.put("auth", auth);
        params.put("page", "" + page);
        params.put("type", "0");
        params.put("device_type", "1");
        // Same mapping as getListCPAstate, so 1 omits the filter and 4 sends "2". Both methods
        // share getStatusCP, so only one of the two lists can be in flight at a time.
        if (status != 1)
            params.put("status", "" + (status - 2));
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getStatusCP, params);

    }

    public void saveSettings(String auth,int email, int push, String lang, ArrayList<Integer> cats, int adult){

        Map<String, String> params = new HashMap<String, String>(7);
        params.put("action", "saveSettings");
        params.put("auth", auth);
        // The int flags go out as decimal text. A null lang leaves out "settings_language", while
        // "lang" always carries the UI language.
        params.put("settings_email", "" + email);
        params.put("settings_adult", "" + adult);
        params.put("settings_push", "" + push);
        if (lang != null)
            params.put("settings_language", lang);
        // The category ids become a JSON array string, so [3, 7] is sent as "[3,7]". An empty list
        // sends "[]", and a null list leaves the key out.
        if (cats != null) {

            int size = cats.size();
            JSONArray json = new JSONArray();

            for(int i=0; i<size; i++)
            {
                json.put(cats.get(i));
            }

            params.put("settings_category", json.toString());

        }
        params.put("lang", getLangById());

        createSimpleRequest(RequestType.saveSettings, params);

    }

    public void sendApps(String auth, ArrayList<String> apps){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "sendApps");
        params.put("auth", auth);
        // App names become a JSON array of strings, so a and b give ["a","b"]. A null list sends
        // no "apps" key at all.
        if (apps != null) {

            int size = apps.size();
            JSONArray json = new JSONArray();

            for(int i=0; i<size; i++)
            {
                json.put(apps.get(i));
            }

            params.put("apps", json.toString());

        }
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.sendApps, params);

    }

    public void logout(String auth, String push_id){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "logout");
        params.put("auth", auth);
        params.put("push_id", push_id);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.logout, params);

    }

    public void getRating(String auth, int page, String interval){

        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "getRatingList");
        params.put("auth", auth);
        params.put("page", "" + page);
        // interval is passed through as given, with no check of its value.
        params.put("interval", interval);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getRatingList, params);

    }

    public void getRef(String auth){

        Map<String, String> params = new HashMap<String, String>(3);
        params.put("action", "getRef");
        params.put("auth", auth);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getRef, params);

    }

    public void getCPA(String auth, int id){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "getCPA");
        params.put("auth", auth);
        params.put("id", "" + id);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getCPA, params);

    }

    public void getCPI(String auth, int id){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "getCPI");
        params.put("auth", auth);
        params.put("lang", getLangById());
        params.put("id", ""+id);
        createSimpleRequest(RequestType.getCPI, params);

    }

    public void deleteCP(String auth, int id){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "deleteCP");
        params.put("auth", auth);
        params.put("id", "" + id);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.deleteCP, params);

    }

    /**
     * id goes out as "created". Attachments become parts named files[0], files[1] and so on, in
     * list order. With null attachments the files map stays null and is passed on as it is.
     */
    public void verifyCP(String auth, long id, String info, ArrayList<File> attachments){


        Map<String,String> params = new HashMap<String, String>(5);
        Map<String, TypedFile> files = null;
        if (attachments != null)
            files = new HashMap<String, TypedFile>(attachments.size());
        int counter = 0;
        params.put("action", "verifyCP");
        params.put("auth",auth);
        params.put("created",""+id);
        params.put("text",info);
        if (attachments != null)
        {
            for (File f : attachments)
            {
                String mime_type="";
                // getExtension returns the text after the last dot, so "a.tar.pdf" yields "pdf"
                // and a name without a dot yields an empty extension.
                String extension = FilenameUtils.getExtension(f.getName());
                // The matches are exact and case-sensitive, so "scan.PNG" or an unlisted extension
                // keeps the initial blank type.
                if (extension.equals("png"))
                    mime_type = "image/png";
                if (extension.equals("doc"))
                    mime_type = "application/msword";
                if (extension.equals("docx"))
                    mime_type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                if (extension.equals("xls"))
                    mime_type = "application/vnd.ms-excel";
                if (extension.equals("xlsx"))
                    mime_type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                if (extension.equals("pdf"))
                    mime_type = "application/pdf";
                if (extension.equals("txt"))
                    mime_type = "text/plain";
                // The counter, not the file name, makes each part name unique, so two files with
                // the same name still become separate parts.
                files.put("files["+counter+"]",new TypedFile(mime_type,f));
                counter++;
            }
        }
        params.put("lang", getLangById());
        createFileRequest(RequestType.verifyCP,params,files);

    }

    public void startCP(String auth, int id, int type){


        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "startCP");
        params.put("auth", auth);
        params.put("id", "" + id);
        params.put("type", ""+type);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.startCP, params);

    }

    public void getBalanceHistory(String auth, int page){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "getPayHistory");
        params.put("auth", auth);
        params.put("page", "" + page);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getPayHistory, params);

    }

    /**
     * uto is sent as decimal text. Attachments are handled as in verifyCP: part names files[0]
     * onward and the type chosen by exact extension match.
     */
    public void createDialog(String auth, int uto, String title, String text, ArrayList<File> attachments){


        Map<String,String> params = new HashMap<String, String>(6);
        Map<String, TypedFile> files = null;
        if (attachments != null)
            files = new HashMap<String, TypedFile>(attachments.size());
        int counter = 0;
        params.put("action", "createDialog");
        params.put("auth", auth);
        params.put("uto", String.valueOf(uto));
        params.put("title", title);
        params.put("lang", getLangById());
        params.put("descr", text);
        if (attachments != null)
        {
            for (File f : attachments)
            {
                String mime_type="";
                String extension = FilenameUtils.getExtension(f.getName());
                if (extension.equals("png"))
                    mime_type = "image/png";
                if (extension.equals("doc"))
                    mime_type = "application/msword";
                if (extension.equals("docx"))
                    mime_type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                if (extension.equals("xls"))
                    mime_type = "application/vnd.ms-excel";
                if (extension.equals("xlsx"))
                    mime_type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                if (extension.equals("pdf"))
                    mime_type = "application/pdf";
                if (extension.equals("txt"))
                    mime_type = "text/plain";
                files.put("files["+counter+"]",new TypedFile(mime_type,f));
                counter++;
            }
        }
        params.put("lang", getLangById());
        createFileRequest(RequestType.createDialog,params,files);

    }


    /**
     * All amounts and identifiers are sent as the caller's strings, without parsing or formatting.
     */
    public void outputMoney(String auth, String card, String currency, String paySystem, String money, String password){

        Map<String, String> params = new HashMap<String, String>(8);
        params.put("action", "outputMoney");
        params.put("auth", auth);
        params.put("transaction_card",card);
        params.put("transaction_currency",currency);
        params.put("pay_systems",paySystem);
        params.put("money",money);
        params.put("password",password);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.outputMoney, params);

    }

    /**
     * The server action is "denyOutputMoney", while the reply is tagged deleteTrasaction.
     */
    public void denyOutput(String auth, String id){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "denyOutputMoney");
        params.put("auth", auth);
        params.put("id", id);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.deleteTrasaction, params);

    }


    public void getListCounts(String auth){

        Map<String, String> params = new HashMap<String, String>(3);
        params.put("action", "getListCounts");
        params.put("auth", auth);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getListCounts, params);

    }

    public void resetList(String auth, String status){

        Map<String, String> params = new HashMap<String, String>(4);
        params.put("action", "resetList");
        params.put("auth", auth);
        params.put("status", status);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.resetList, params);

    }

    public void getDialog(String auth, int page, String did){

        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "getDialog");
        params.put("auth", auth);
        params.put("page", String.valueOf(page));
        params.put("did", did);
        params.put("lang", getLangById());
        createSimpleRequest(RequestType.getDialog, params);

    }

    /**
     * Attachments follow the same naming and MIME rules as verifyCP. did names the dialog being
     * answered.
     */
    public void ansDialog(String auth, String did,String text, ArrayList<File> attachments){
        Map<String,String> params = new HashMap<String, String>(5);
        Map<String, TypedFile> files = null;
        if (attachments != null)
            files = new HashMap<String, TypedFile>(attachments.size());
        int counter = 0;
        params.put("action", "ansDialog");
        params.put("auth", auth);
        params.put("did", did);
        params.put("descr", text);
        params.put("lang", getLangById());
        if (attachments != null)
        {
            for (File f : attachments)
            {
                String mime_type="";
                String extension = FilenameUtils.getExtension(f.getName());
                if (extension.equals("png"))
                    mime_type = "image/png";
                if (extension.equals("doc"))
                    mime_type = "application/msword";
                if (extension.equals("docx"))
                    mime_type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                if (extension.equals("xls"))
                    mime_type = "application/vnd.ms-excel";
                if (extension.equals("xlsx"))
                    mime_type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                if (extension.equals("pdf"))
                    mime_type = "application/pdf";
                if (extension.equals("txt"))
                    mime_type = "text/plain";
                files.put("files["+counter+"]",new TypedFile(mime_type,f));
                counter++;
            }
        }
        createFileRequest(RequestType.ansDialog,params,files);
    }

	/**
	 * The body is read from the first Response argument. Retrofit runs the post asynchronously, so
	 * this method returns before any observer hears the result.
	 */
	private void createSimpleRequest(final RequestType type, Map<String, String> params){

        // A request whose type is already in flight is dropped without any callback, and the
        // caller gets nothing back for it.
        if (!tasks.contains(type.ordinal()))
        {
            tasks.add(type.ordinal());
            ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
            Log.d(TAG, "request  : " + params.keySet());
            post.execute(params, new Callback<Response>()
            {

                @Override
                public void success(Response response, Response response2)
                {

                    String resp = getResponseBody(response);
                    Log.d(TAG, "response: " + resp);
                    deliverResult(type, resp);
                    // The type is freed only after deliverResult returns. If deliverResult started
                    // a getErrors lookup, the type is free again before that lookup answers.
                    tasks.remove(type.ordinal());

                }

                @Override
                public void failure(RetrofitError error)
                {
                    // Observers get the failure as they get a server error.
                    notifyObservers(type, getFailure(error));
                    // Observers receive the failure first and then the type is freed, the same
                    // order as on success.
                    tasks.remove(type.ordinal());

                }
            });
        }

	}
	
	/**
	 * Follows the same one-request-per-type rule as createSimpleRequest. The files map may be
	 * empty or null, depending on the caller.
	 */
	private void createFileRequest(final RequestType type, Map<String, String> params, Map<String, TypedFile> files){

        ApiPostFiles post = restAdapter.create(ApiPostFiles.class);
        if (!tasks.contains(type.ordinal())) {
            tasks.add(type.ordinal());
            post.execute(files, params, new Callback<Response>() {

                @Override
                public void success(Response response, Response response2) {
                    String resp = getResponseBody(response);
                    deliverResult(type, resp);
                    tasks.remove(type.ordinal());

                }

                @Override
                public void failure(RetrofitError error) {
                    notifyObservers(type, getFailure(error));
                    tasks.remove(type.ordinal());
                }
            });
        }

	}

	/**
	 * Chooses the outcome from the "error" array. A reply with no "error" key, or with exactly [0]
	 * or [27], passes through unchanged. Anything else, such as [5] or [0, 27], is replaced by
	 * descriptions after a getErrors round trip.
	 */
	private void deliverResult(final RequestType type, String resp) {

		// Because empty or unparsable text comes back as {}, the first branch below catches both
		// cases without a separate null check.
		JSONObject jsonObject = deserializeResponseToJSONObject(resp);

		// An empty or unparsable body becomes {}, a failure as a failed request is.
		if (jsonObject.length() == 0){

			notifyObservers(type, getFailure(null));

		}else if (!jsonObject.has("error")){

			// Only the presence of "error" is tested here, so its value is never read on this
			// path.
			notifyObservers(type, jsonObject);

		}else if (checkError(jsonObject)){
			
			// Reached when the array holds exactly one code, 0.
			notifyObservers(type, jsonObject);
			
		}else if (checkActual(jsonObject)){

            // Reached when the array holds exactly one code, 27.
            notifyObservers(type, jsonObject);

        }else{

            // Any other codes, for example [23] or [4, 9], end up here. A lone 23 is only logged
            // and then handled like the rest.
            final int[] errors = getErrorsInt(jsonObject);
            if (errors.length == 1 && errors[0] == 23)
            {
                    Log.d(TAG, "ERROR 23: " + Arrays.toString(errors) + " type: " + type.name());

            }
			ErrorModel.getUpdated(context);
			
			Map<String, String> params = new HashMap<String, String>(1);
			params.put("action", "getErrors");
			params.put("lang", getLangById());
			// This lookup is sent straight through the adapter. It is not recorded in tasks, so it
			// is never dropped and does not block other requests.
			ApiPostSimple post = restAdapter.create(ApiPostSimple.class);
			
			// Fetch error descriptions from the server and refresh the local copy if needed
			post.execute(params, new Callback<Response>() {

				@Override
				public void success(Response response, Response response2) {
					
					String resp = getResponseBody(response);
					JSONObject jsonObject=deserializeResponseToJSONObject(resp);
					// A [27] reply to getErrors skips the table update and answers from the local
					// table as it stands.
					if (checkActual(jsonObject))
					{
						
						notifyObservers(type, getErrors(errors));

					}
                    else{

                        // If "updated" is missing, 0 or unreadable, nothing is written and no
                        // observer hears about the original request.
                        if (jsonObject.has("updated"))
                        {
                            long update_access = 0;

                            try {
                                update_access=jsonObject.getLong("updated");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (update_access==0)
                                return;
                            JSONArray jsonList = null;
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic element type, so
                            // Gson builds ErrorModel objects rather than maps.
                            Type listType = new TypeToken<ArrayList<ErrorModel>>() {}.getType();
                            if (jsonObject.has("list"))
                            {
                                try {
                                    jsonList = jsonObject.getJSONArray("list");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A missing or non-array "list" leaves jsonList null; then nothing is
                            // stored and no observer is notified.
                            if (jsonList != null)
                            {
                                ArrayList<ErrorModel> list = gson.fromJson(jsonList.toString(), listType);

                                // The stored update stamp moves only for a non-empty list, while
                                // the table update below runs for any parsed list.
                                if (list.size() > 0)
                                {
                                    ErrorModel.setUpdated(update_access);
                                }

                                ErrorModel.updateErrorsInDatabase(context, list);
                                // Descriptions are looked up only after the table update, so codes
                                // from this reply are found.
                                notifyObservers(type, getErrors(errors));


                            }
                        }
                    }
				}

				// If getErrors fails, observers get the failure for the original request.
				@Override
				public void failure(RetrofitError error) {
					notifyObservers(type, getFailure(error));
                }
			});
			
		}
		
	}

    /**
     * A null input and text that is not a JSON object both give an empty object, so callers test
     * length() instead of catching an exception.
     */
    private JSONObject deserializeResponseToJSONObject(String resp) {
		 JSONObject jsonObject = null;
			try {
                jsonObject = new JSONObject(resp);
            } catch (NullPointerException | JSONException e) {

				jsonObject = new JSONObject();
			}

			return jsonObject;
	}
	
	private boolean checkError(JSONObject jsonObject) {
		int[] errors = getErrorsInt(jsonObject);
		// Returns true only for a single code equal to 0; [0, 0] and [] both give false.
		if(errors == null || errors.length != 1 || errors[0] != 0)
			return false;
		return true;
	}

    private boolean checkActual(JSONObject jsonObject) {
        int[] errors = getErrorsInt(jsonObject);
        // Returns true only for a single code equal to 27, so [27, 3] goes on to the getErrors
        // lookup.
        if(errors == null || errors.length != 1 || errors[0] != 27)
            return false;
        return true;
    }
	
	/**
	 * When "error" is missing or is not an array, the exception is printed and "[]" is parsed
	 * instead. That gives an empty int array rather than null. Otherwise Gson reads the array
	 * text, so [4, 9] becomes {4, 9}.
	 */
	private int[] getErrorsInt(JSONObject jsonObject) {
		Gson gson = new Gson();
		JSONArray array = new JSONArray();
		try {
			array = jsonObject.getJSONArray("error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gson.fromJson(array.toString(), int[].class);
	}

    /**
     * Looks up the given codes in the local error table. Returns {"errors_": [...]} when any match;
     * when none do, the first code with the general retry text.
     */
    private JSONObject getErrors(int[] errors){

        // The codes go to ErrorModel in their given order. The matched models are serialized by
        // Gson and parsed back into a JSONArray so they can sit inside an org.json object. An
        // empty result leaves {}, which observers receive unchanged.
        Gson gson = new Gson();
        ArrayList<ErrorModel> errors_ = ErrorModel.getErrorsFromDatabaseOrRetry(context, errors);
        JSONObject exObj=new JSONObject();
        if (errors_.size()!=0){

            String str= gson.toJson(errors_);
            JSONArray jsonArray= null;
            try {
                jsonArray = new JSONArray(str);
                exObj.put("errors_",jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return exObj;
    }

    /**
     * A failed request in the form getErrors builds: {"errors_": [...]} with one model that holds
     * the message for no connection, or for any other failure (error null: a reply that is no JSON).
     */
    private JSONObject getFailure(RetrofitError error) {
        // Only the NETWORK kind selects the connection message. HTTP, conversion and unexpected
        // errors, and a null error, all get the retry text.
        String descr = context.getString(error != null && error.getKind() == RetrofitError.Kind.NETWORK
                ? R.string.need_internet_connection : R.string.error_retry);
        JSONObject exObj = new JSONObject();
        try {
            // Wrapping the single model in a list keeps "errors_" an array, so observers read it
            // the same way they read getErrors output.
            exObj.put("errors_", new JSONArray(new Gson().toJson(Arrays.asList(new ErrorModel(-1, descr)))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return exObj;
    }

    /**
     * readLine drops line breaks, so a body spread over several lines is joined into one string,
     * which JSON parsing still accepts. On an IOException the text read so far is returned, often
     * empty, and deliverResult then reports it as a failure.
     */
    public String getResponseBody(Response response) {
	    BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {

            // InputStreamReader is built without a charset, so the body is decoded with the
            // platform default.
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));

            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the response stream, and this runs even when reading
            // failed part way.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
    /**
     * Maps the stored language index: 0 gives "ru", 1 gives "en", and any other index leaves an
     * empty string, which is still sent as "lang".
     */
    private String getLangById() {
        String strLang = "";

        switch (Prefs.getLanguage(context)) {
            case 0: {
                strLang = "ru";
                break;
            }
            case 1: {
                strLang = "en";
                break;
            }
            default:
                break;
        }
        return strLang;
    }

    /**
     * Sends the push token, session and the device's build and identity values as given, one
     * parameter each, with build_time as decimal text. The capacity 5 is only a starting size, and
     * the HashMap grows to hold all the entries.
     */
    public void getDeviceInd(String device_token, String build_serial, String build_android_id, String build_imei,
                             String auth, String wifi_mac, String build_device, String build_model, String build_os, String build_app,
                             String build_board, String build_bootloader, String build_cpu_abt, String build_cpu_abt2, String build_display, String build_fingerprint,
                             String build_hardware, String build_host, String build_id, String build_manufacturer, String build_product, String build_radio,
                             String build_tags, long build_time, String build_type, String build_user) {

        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "deviceInd");
        params.put("push_id", device_token);
        params.put("auth", auth);
        params.put("serial", build_serial);
        params.put("lang", getLangById());
        params.put("android_id", build_android_id);
        params.put("imei", build_imei);
        params.put("mac", wifi_mac);
        params.put("device", build_device);
        params.put("model", build_model);
        params.put("os", build_os);
        params.put("app", build_app);
        params.put("board", build_board);
        params.put("bootloader", build_bootloader);
        params.put("cpu_abt", build_cpu_abt);
        params.put("cpu_abt2", build_cpu_abt2);
        params.put("display", build_display);
        params.put("fingerprint", build_fingerprint);
        params.put("hardware", build_hardware);
        params.put("host", build_host);
        params.put("device_id", build_id);
        params.put("manufacturer", build_manufacturer);
        params.put("product", build_product);
        params.put("radio", build_radio);
        params.put("tags", build_tags);
        params.put("time", String.valueOf(build_time));
        params.put("type", build_type);
        params.put("user", build_user);

        createSimpleRequest(RequestType.GETDEVICEIND, params);


    }

    /**
     * Unlike most calls, this one sends no "lang" key. The server action is "last_enter", and the
     * reply is tagged GET_LAST_ENTER_TIME.
     */
    public void getLastEnter(String auth){

        Map<String, String> params = new HashMap<String, String>(5);
        params.put("action", "last_enter");
        params.put("auth", auth);

        createSimpleRequest(RequestType.GET_LAST_ENTER_TIME, params);

    }


}
