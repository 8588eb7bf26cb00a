/*
 * Holds what one HTTP call needs: endpoint, headers, string post params, string-array params,
 * files keyed by part name, a request type and the class of the response handler.
 * HttpManager.executeHttp reads the endpoint, the post params and the file map. A request can go
 * through a Parcel, and the handler travels by class name and is created again on each
 * getResponseHandler call.
 */
package com.ixdevia.app.cashpumpapi.io.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixdevia.app.cashpumpapi.io.response.EmptyResponseHandler;
import com.ixdevia.app.cashpumpapi.io.response.ResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Request implements Parcelable {
    /**
     * Parcelable needs this factory; it rebuilds a Request through the private Parcel constructor.
     */
    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
    private static final String TAG = "Request";
    private final Bundle mHttpHeaders;
    private final Bundle mPostParams, mStringArrayParams;
    private String mEndpoint;
    private String mHttpBody;
    /**
     * Stored as a class so each getResponseHandler call makes a fresh handler; a null passed to
     * the constructor becomes EmptyResponseHandler.
     */
    private Class<? extends ResponseHandler> mResponseHandler;
    private int requestType;


    /**
     * filePairsMap and requestType stay as they are.
     */
    public void clear() {
        mEndpoint = null;
        mHttpBody = null;
        mHttpHeaders.clear();
        mPostParams.clear();
        mStringArrayParams.clear();
        mResponseHandler = null;
    }

    @Override
    public String toString() {
        // Shows only the post params and the number of files.
        return ":::Request::: " + bundle2string(mPostParams) + " filePairsMap size: " + filePairsMap.size();
    }

    private String bundle2string(Bundle bundle) {
        final StringBuilder string = new StringBuilder();

        string.append("Bundle {");
        for (String key : bundle.keySet()) {
            string.append(" ").append(key).append(": ").append(bundle.get(key)).append(";");
        }
        string.append(" }");

        return string.toString();
    }

    private HashMap<String, File> filePairsMap;

    public Request(String endpoint, Class<? extends ResponseHandler> responseHandler) {
        mEndpoint = endpoint;
        mHttpHeaders = new Bundle();
        mPostParams = new Bundle();
        mStringArrayParams = new Bundle();
        mResponseHandler = responseHandler == null ? EmptyResponseHandler.class : responseHandler;
        filePairsMap = new HashMap<>();
    }


    public void addHttpBody(String httpBody) {
        mHttpBody = httpBody;
    }

    public void addHttpHeader(String key, String value) {
        mHttpHeaders.putString(key, value);
    }

    /**
     * Putting the same key again replaces the earlier value. For a list, use a key containing "["
     * and a value like "[a, b]".
     */
    public void addParam(String key, String value) {
        mPostParams.putString(key, value);
    }

    /**
     * Arrays go into a separate bundle. executeHttp reads only getPostParameters, so an array it
     * should send must be passed as a string under a key containing "[".
     */
    public void addParam(String key, String[] value) {
        mStringArrayParams.putStringArray(key, value);
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public String getHttpBody() {
        return mHttpBody;
    }

    public Bundle getHttpHeaders() {
        return mHttpHeaders;
    }

    public Bundle getPostParameters() {
        return mPostParams;
    }

    /**
     * A null key is ignored. A second file under the same key replaces the first.
     */
    public void addExtraFile(String key, File file) {
        if (key != null) {
            filePairsMap.put(key, file);
        }
    }

    public Map<String, File> getFilePairsMap() {
        return filePairsMap;
    }


    public Bundle getStringArrayParams() {
        return mStringArrayParams;
    }


    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    /**
     * Needs an accessible no-argument constructor on the handler class; if the instance can't be
     * created, the error is logged and null is returned.
     */
    public ResponseHandler getResponseHandler() {
        try {
            return mResponseHandler.newInstance();
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (InstantiationException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }


    /**
     * Reads in exactly the order writeToParcel writes: endpoint, headers, post params, array
     * params, type, handler class name, files. If the class name can't be found, mResponseHandler
     * stays null.
     */
    private Request(Parcel in) {
        mEndpoint = in.readString();
        mHttpHeaders = in.readBundle();
        mPostParams = in.readBundle();
        mStringArrayParams = in.readBundle();
        requestType = in.readInt();
        String s = in.readString();
        try {
            this.mResponseHandler = (Class<? extends ResponseHandler>) Class.forName(s);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        filePairsMap = in.readHashMap(HashMap.class.getClassLoader());


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEndpoint);
        dest.writeBundle(mHttpHeaders);
        dest.writeBundle(mPostParams);
        dest.writeBundle(mStringArrayParams);
        dest.writeInt(requestType);
        // Written by name and resolved with Class.forName when read back.
        dest.writeString(mResponseHandler.getName());
        dest.writeMap(filePairsMap);
    }
}
