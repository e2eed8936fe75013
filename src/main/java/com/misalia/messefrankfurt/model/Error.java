package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.text.TextUtils;

import com.misalia.messefrankfurt.R;

public class Error {

    // Http error
    public static final int HTTP_ERROR = 1;
    // http request timeout
    public static final int HTTP_ERROR_TIMEOUT = 2;
    // Database error
    public static final int DB_ERROR = 3;
    // Our http server timeout, see http error 408.
    public static final int SERVER_TIMEOUT = 408;
    // There is no data locally
    public static final int NO_DATA = 65536;
    // The app has no configuration
    public static final int NO_CONFIG = 131072;
    // The app is deprecated
    public static final int APP_IS_DEPRECATED = 262144;
    // The fair was upgraded
    public static final int FAIR_UPGRADE = 524288;
    // An update for fair data is available
    public static final int DATA_UPDATE_AVAILABLE = 1048576;
    // Masks
    public static final int ACTION_MASK = 0xff00;
    // Last error action
    public static final int ACTION_REQUEST = 0x100;
    public static final int ACTION_RESPONSE = 0x200;
    public static final int ACTION_PARSE = 0x300;
    public static final int ACTION_CREATE = 0x400;
    public static final int ACTION_LOAD = 0x500;
    public static final int ACTION_SEARCH = 0x600;
    public static final int ACTION_STORE = 0x700;
    private int code;
    private String entity = "";
    private int action;
    private int httpStatusCode;
    private String message;

    // No error
    public static final int NO_ERROR = 0;


    public Error(int action, int code, String entity, String message) {
        this.action = action;
        this.code = code;
        this.entity = entity;
        this.message = message;
    }

    public Error(int action, int code, String entity, String message, int httpStatusCode) {
        this.action = action;
        this.code = code;
        this.entity = entity;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    public Error(int action, String message) {
        this.code = HTTP_ERROR;
        this.action = action;
        this.message = message;
    }

    public Error(int action, String message, int httpStatusCode) {
        this.code = HTTP_ERROR;
        this.action = action;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Set the action that caused this error.
     *
     * @param action the action that caused this error
     */
    public void setAction(int action) {
        this.action = action;
    }

    /**
     * Set the entity description that caused this error.
     *
     * @param entity the entity description that caused this error
     */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * Build an error message to be displayed to the user.
     *
     * @param context the context to use to access resources
     * @param err     the error for which to create the message
     * @return the error message to display
     */
    public static String buildMessage(Context context, Error err) {
        String message = "";
        if (err != null) {
            String errorText = getErrorText(context, err.code);
            String actionText = getActionText(context, err.action);
            String entity = err.entity;
            if (!TextUtils.isEmpty(actionText)) {
                errorText += "\n\n" + context.getString(R.string.error_message, actionText, entity);
            }

            // Set the text
            message = errorText;
        }

        return message;
    }

    /**
     * Get the error message for the given error code.
     *
     * @param context   the context to use to access resources
     * @param errorCode the error code to get the message for
     * @return the error message for the given context or an empty string
     */
    public static String getErrorText(Context context, int errorCode) {
        int resId = 0;
        switch (errorCode) {
            case NO_DATA:
                resId = R.string.error_no_data;
                break;
            case NO_CONFIG:
                resId = R.string.error_no_config;
                break;

            case APP_IS_DEPRECATED:
                resId = R.string.app_deprecated;
                break;
        }

        return resId != 0 ? context.getString(resId) : "";
    }

    /**
     * Get the action message for the given action code.
     *
     * @param context    the context to use to access resources
     * @param actionCode the action code to get the message for
     * @return the action message for the given code or an empty string
     */
    public static String getActionText(Context context, int actionCode) {
        int resId = 0;
        int mask = actionCode & ACTION_MASK;
        switch (mask) {
            case ACTION_REQUEST:
                resId = R.string.action_request;
                break;

            case ACTION_RESPONSE:
                resId = R.string.action_response;
                break;

            case ACTION_PARSE:
                resId = R.string.action_parse;
                break;

            case ACTION_CREATE:
                resId = R.string.action_create;
                break;

            case ACTION_LOAD:
                resId = R.string.action_load;
                break;

            case ACTION_SEARCH:
                resId = R.string.action_search;
                break;

            case ACTION_STORE:
                resId = R.string.action_store;
                break;
        }

        return resId != 0 ? context.getString(resId) : "";
    }


    public boolean isError() {
        return (this.code != NO_ERROR);
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return this.httpStatusCode;
    }

    public String getMessage() {
        return this.message;
    }

    public static boolean isError(Error err) {
        return (err != null && err.isError());
    }

    public static boolean isWarning(Error err) {
        return (err != null && !err.isError());
    }
}
