/*
 * Holds one instance, made on the first getInstance call; the class has no fields or methods
 * beyond that.
 */
package com.ixdevia.app.cashpumpapi.io.request;

public class ServerErrorsHelper {
   private static ServerErrorsHelper instance;


    public static ServerErrorsHelper getInstance(){
        if ( instance == null ){
            instance = new ServerErrorsHelper();
        }
        return instance;
    }


    private ServerErrorsHelper() {
    }


}
