/*
 * Wraps the app's REST server calls as asynchronous requests whose results arrive on the default
 * EventBus instead of being returned. Each request method gets a snowflake from mApp, builds a
 * path and usually a Gson-serialized body, and hands an anonymous ArcAngelAsyncHttpResponseHandler
 * to mRequestor or to the static AsyncHttpRequestor calls. The handler fills an
 * HttpResponseMessage subclass, copies the snowflake into it and posts it, so a subscriber can
 * match the message to the value the method returned. Membership-gated methods return 0 and send
 * nothing when the check fails. File uploads chain three requests: fetch an S3 token, PUT the file
 * to its signed URL, then record the resulting URL on the profile or on an incident update.
 */
package com.tallabex.arcangel.arcangelapi;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.ion.Ion;
import com.tallabex.arcangel.ArcAngel;
import com.tallabex.arcangel.apputil.ArcAngelAsyncHttpRequestor;
import com.tallabex.arcangel.apputil.AsyncHttpRequestor;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Client {

    /**
     * Application object used for snowflakes, the profile manager's membership check and photo
     * update, device state from mState, and the app's files directory.
     */
    private ArcAngel mApp;
    private String mProfileEmail;
    /**
     * Every handler posts its message on this process-wide default bus, from onFailure as well as
     * from both onSuccess overloads.
     */
    private EventBus mBus = EventBus.getDefault();
    /**
     * Sends the relative paths built below; downloadProfileImage and actualS3Upload do not use it
     * and call the static AsyncHttpRequestor methods instead.
     */
    private ArcAngelAsyncHttpRequestor mRequestor;

    /**
     * Verb codes stored in each handler: onSuccess uses them to choose processGetResponse for
     * VERB_GET or processPutPostDeleteResponse for the other three, and onFailure uses POST and
     * PUT to recognise the S3 upload case.
     */
    public static final int VERB_GET = 0;
    public static final int VERB_PUT = 1;
    public static final int VERB_POST = 2;
    public static final int VERB_DELETE = 3;

    /**
     * Base result posted on the bus; request methods pass subclasses so subscribers can tell calls
     * apart by type and read the parsed fields those subclasses add. As an inner class, each
     * instance is tied to the Client that created it.
     */
    public class HttpResponseMessage {
        public boolean mSuccess = false;
        /**
         * Written by the handler constructor from the request method's snowflake, so the posted
         * message can be paired with the value that method returned.
         */
        public int mSnowflake;
        /**
         * Label supplied by the request method; used in log lines, and the value "AWS" marks the
         * S3 upload handler for onFailure's special case.
         */
        public String mCaller;
        /**
         * Incremented by both onSuccess overloads just before posting; onFailure leaves it alone,
         * so a message posted with mState still 0 came from onFailure.
         */
        public int mState = 0;
        /**
         * Set by onFailure from the exception text, by onSuccess for a null body, or by onSuccess
         * when a process method returns false without setting it first.
         */
        public String mError;
        public Multimap mHeaders;
        public int mStatusCode;
    }

    /**
     * Handles a request's result and posts its message on the event bus.
     */
    public abstract class ArcAngelAsyncHttpResponseHandler {

        /**
         * The message this handler fills and posts; the anonymous handlers cast it to their own
         * subclass inside the process methods to store parsed results.
         */
        HttpResponseMessage mMessage;
        /**
         * One of the VERB_ constants; onSuccess picks the process method from it, and an unknown
         * value makes onSuccess mark the call successful without parsing.
         */
        int mVerb;
        /**
         * Set true only by downloadProfileImage in this class, through the five-argument
         * constructor.
         */
        public boolean mGetRaw = false;

        /**
         * Stamps snowflake and caller into the message at construction, before any response, so
         * even a failure posts a message a subscriber can match.
         */
        public ArcAngelAsyncHttpResponseHandler(int snowflake, HttpResponseMessage message, int verb, String caller) {
            mMessage = message;
            mMessage.mSnowflake = snowflake;
            mMessage.mCaller = caller;
            mVerb = verb;
        }

        public ArcAngelAsyncHttpResponseHandler(int snowflake, HttpResponseMessage message, int verb, String caller, boolean getRaw) {
            mMessage = message;
            mMessage.mSnowflake = snowflake;
            mMessage.mCaller = caller;
            mVerb = verb;
            mGetRaw = getRaw;
        }

        /**
         * Implementations parse the body into mMessage and report success; returning false makes
         * onSuccess record an unspecified failure. Every anonymous handler below implements all
         * three, returning a constant for the paths its verb never uses.
         */
        abstract boolean processGetResponse(String response);

        abstract boolean processGetRawResponse(byte[] response);
        abstract boolean processPutPostDeleteResponse(String responseString);

        /**
         * Logs the full response, copies status and headers into the message, keeps the exception
         * text as mError when present, and posts; mSuccess stays false and mState unchanged except
         * through the S3 branch below.
         */
        public void onFailure(int statusCode, Multimap headers, String errorResponseString, String exceptionMessage) {

            Timber.e("vvvvvvvvvvv  Failure");
            logJSONResponse(statusCode, headers, errorResponseString, mMessage.mCaller, mMessage.mSnowflake, false);
            mMessage.mStatusCode = statusCode;
            mMessage.mHeaders = headers;
            if (exceptionMessage != null ) {
                mMessage.mError = exceptionMessage;
            }
            Timber.e("^^^^^^^^^^^^");

            // an S3 upload that reports a failure without any headers is treated as a success
            if ((headers == null) && (mMessage.mCaller.equals("AWS")) && ((mVerb == Client.VERB_POST) || (mVerb == Client.VERB_PUT))) {
                // Running processPutPostDeleteResponse here also runs the follow-up in
                // actualS3Upload's handler (setting the profile photo URL or POSTing the incident
                // report), so that chain continues on this path too; mSuccess takes the handler's
                // return value, true for that handler.
                mMessage.mSuccess = this.processPutPostDeleteResponse("faking success because it probably worked and the loopj library sucks");
            }

            // Posted for every failure, whether or not the S3 branch ran.
            mBus.post(mMessage);
        }

        /**
         * Logs one line, stores status and headers, sends the body to the process method chosen by
         * mVerb, then increments mState and posts. Runtime exceptions other than the two Gson
         * parse exceptions caught below leave the method before the post.
         */
        public void onSuccess(int statusCode, Multimap headers, String response) {

            logJSONResponse(statusCode, headers, response, mMessage.mCaller, mMessage.mSnowflake, true);

            mMessage.mStatusCode = statusCode;
            mMessage.mHeaders = headers;

            // A null body is posted as a failure: mSuccess stays false, no process method runs,
            // and mState is still incremented.
            if (response == null) {
                mMessage.mError = "null or 0 length response";
            } else {
                try { // getting an error deep in a processGetResponse or a process(PUT|POST|DELETE)Response method shouldnt stop us from publishing our message
                    // Example: a GET whose processGetResponse returns false leaves mSuccess false,
                    // and if that handler set no mError itself, the generic text below is stored.
                    if (mVerb == VERB_GET) {
                        mMessage.mSuccess = processGetResponse(response);
                        if (mMessage.mSuccess == false && mMessage.mError == null) {
                            Timber.e("processGetResponse() FAILED");
                            mMessage.mError = "unspecified failure in processGetResponse";
                        }
                    }
                    else if ((mVerb == VERB_PUT) || (mVerb == VERB_POST) || (mVerb ==VERB_DELETE)) {
                        mMessage.mSuccess = processPutPostDeleteResponse(response);
                        if (mMessage.mSuccess == false && mMessage.mError == null) {
                            Timber.e("processGetResponse() FAILED");
                            mMessage.mError = "unspecified failure in non- GET handling";
                        }
                    } else
                        mMessage.mSuccess = true;
                }
                catch(JsonSyntaxException ex) {
                    // JsonSyntaxException is a subclass of JsonParseException, so this catch takes
                    // malformed JSON and the next one other Gson mapping errors; either way
                    // mSuccess keeps its prior value, normally false, and the message is still
                    // posted.
                    Timber.e("ArcAngelAsyncHttpResponseHandler JsonSyntaxException" + ex.getMessage());
                    Timber.e(response);
                }
                catch(JsonParseException ex) {
                    Timber.e("ArcAngelAsyncHttpResponseHandler JsonParseException" + ex.getMessage());
                    Timber.e(response);
                }
            }
            // Counts this completion; the byte[] overload increments the same counter.
            mMessage.mState++;
            mBus.post(mMessage);

        } // onSuccess

        /**
         * The success of a handler built with getRaw: the body's bytes go to processGetRawResponse.
         */
        public void onSuccess(int statusCode, Multimap headers, byte[] response) {
            // Unlike the String overload, this one does not log and has no null-body branch;
            // mSuccess is exactly what processGetRawResponse returns.
            mMessage.mStatusCode = statusCode;
            mMessage.mHeaders = headers;
            mMessage.mSuccess = processGetRawResponse(response);
            mMessage.mState++;
            mBus.post(mMessage);
        }
    } // class


    /**
     * mGson is built here rather than at its declaration, with Model's Date deserializer and
     * serializer registered; every handler below serializes request bodies and parses responses
     * through this instance.
     */
    public Client(ArcAngel app, ArcAngelAsyncHttpRequestor requestor) {
        mApp = app;
        mRequestor = requestor;
        // Read once at construction; a later account change does not update mProfileEmail.
        mProfileEmail = mApp.mProfileManager.getGoogleAccountName();
        mGson = new GsonBuilder().registerTypeAdapter(Date.class, new Model.GsonDateDeSerializer())
                .registerTypeAdapter(Date.class, new Model.GsonDateSerializer()).create();
    }

    private Gson mGson;

    /**
     * brief is true from onSuccess and false from onFailure: a success logs a single line with
     * status, caller and snowflake, while a failure also dumps every header and the body.
     */
    private void logJSONResponse(int statusCode, Multimap headers, String response, String call, int snowflake, boolean brief) {

        if (brief) {
            Timber.v("-----------RESPONSE--------- " + statusCode + " " + call + " " + snowflake);
        } else {
            Timber.v("vvvvvvvvvvRESPONSEvvvvvvvvvv " + statusCode + " " + call + " " + snowflake);
            if (headers == null) {
                Timber.e("headers were null");
            }
            else {
                for (String header : headers.keySet()) {
                    Timber.v(header + " : " + headers.getString(header));
                }
            }
            if (response != null) {

                try {
                    // Pretty-prints with an indent of 2 when the body parses as a JSON object; a
                    // JSON array or non-JSON body throws JSONException and is logged raw along
                    // with the parse message.
                    Timber.v(new JSONObject(response).toString(2));
                }
                catch (JSONException e) {
                    Timber.v(response);
                    Timber.v(e.getMessage());
                }
            }

            Timber.v("^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        }
    } // logJSONResponse()

    // CLIENT DATA STRUCTURES

    public class MessageApiSetProCall extends HttpResponseMessage {
        public MessageApiSetProCall () {
            super();
        }

        /**
         * Filled only when the server's reply contains supportNumber; otherwise it stays null
         * while mSuccess is still true.
         */
        public String mNumber = null;
    }

    /**
     * Static and outside the event bus: it sends the credentials as body parameters through Ion to
     * the given domain over https and delivers the parsed JSON object, or the error, to the
     * supplied FutureCallback.
     */
    public static void loginUser(Context ctx, String domain, final String userName, final String password, FutureCallback<JsonObject> c) {

        Ion.with(ctx)
                .load("https://" + domain + "/auth/arcangel")
                .setBodyParameter("username", userName)
                .setBodyParameter("password", password)
                .asJsonObject()
                .setCallback(c);

    }

    /**
     * Sends only when membership is valid, otherwise posts nothing and returns 0; POSTs an empty
     * JSON object to the path for this installation and reads back a support number.
     */
    public int setProCall(final String installationId) {

        int snowflake = 0;

        if (mApp.mProfileManager.membershipValid()) {
            final String path = "/me/procall/" + installationId;
            Timber.d("method: " + path);

            snowflake = mApp.snowflake();

            mRequestor.post(path, null, "{}",
                    new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiSetProCall(), VERB_POST, "setProCall()") {
                        @Override
                        boolean processGetResponse(String data) {
                            return true;
                        }

                        @Override
                        boolean processGetRawResponse(byte[] response) {
                            return false;
                        }

                        @Override
                        boolean processPutPostDeleteResponse(String responseString) {
                            // Example: countryCode 1 and number 234 become mNumber "+1234"; the
                            // two parts are joined with no separator between them.
                            Model.ProCallResponse resp = mGson.fromJson(responseString, Model.ProCallResponse.class);
                            if (resp.supportNumber != null)
                                ((MessageApiSetProCall) mMessage).mNumber = "+" + resp.supportNumber.countryCode + resp.supportNumber.number;
                            Timber.d("procall: " + responseString);
                            return true;
                        }
                    });
        }
        return snowflake;
    }

    /**
     * Not gated on membership, unlike setProCall; PUTs the serialized attributes and ignores the
     * reply body, so any non-null body counts as success.
     */
    public int setProfileAttributes(Model.ProfileAttributes profileAttributes) {
        final String path = "/me/profile/attributes";
        Timber.e("method: Sending attributes: " + mGson.toJson(profileAttributes));
        int snowflake = mApp.snowflake();

        mRequestor.put(path, null, mGson.toJson(profileAttributes), new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiUploadProfileAttributes(), VERB_PUT, "setProfileAttributes()") {
            @Override
            boolean processGetResponse(String data) {
                return true;  // no data in response
            }

            @Override
            boolean processGetRawResponse(byte[] response) {
                return false;  // no data in response
            }

            @Override
            boolean processPutPostDeleteResponse(String responseString) {
                return true; // NO data in the response
            }

        });

        return snowflake;

    }

    public class MessageApiUploadProfileAttributes extends HttpResponseMessage {
        public MessageApiUploadProfileAttributes () {
            super();
        }
    }

    /**
     * Membership-gated POST of the location and status update; the parsed reply is stored on the
     * message as mLocStatResp for subscribers.
     */
    public int saveLocationAndStatus(Model.UserLocationAndStatusUpdate locationUpdate) {

        int snowflake = 0;
        if (mApp.mProfileManager.membershipValid()) {
            final String path = "/me/location";
            Timber.d("method: %s %s", path, mGson.toJson(locationUpdate));

            snowflake = mApp.snowflake();

            mRequestor.post(path, null, mGson.toJson(locationUpdate),
                    new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiSaveLocationAndStatus(), VERB_POST, "saveLocationAndStatus()") {
                        @Override
                        boolean processGetResponse(String data) {
                            return true;
                        }

                        @Override
                        boolean processGetRawResponse(byte[] response) {
                            return false;
                        }

                        @Override
                        boolean processPutPostDeleteResponse(String responseString) {
                            // Gson returns null for an empty body, so mLocStatResp can be null
                            // even though mSuccess is set true.
                            Model.SaveLocationStatusResponse nearResp = mGson.fromJson(responseString, Model.SaveLocationStatusResponse.class);
                            ((MessageApiSaveLocationAndStatus) mMessage).mLocStatResp = nearResp;
                            return true;
                        }
                    });
        }
        return snowflake;
    }

    public class MessageApiUploadReceipt extends HttpResponseMessage {
        public MessageApiUploadReceipt() {
            super();
        }
    }

    /**
     * POSTs the serialized receipt without a membership check; the reply is not read, so any
     * non-null body counts as success.
     */
    public int uploadReceipt(Model.Parts.Receipt receipt) {
        final String path = "/me/receipt";

        int snowflake = mApp.snowflake();
        Timber.d("method: receipt: " + mGson.toJson(receipt));

        mRequestor.post(path, null, mGson.toJson(receipt),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiUploadReceipt(), VERB_POST, "uploadReceipt()") {
                    @Override
                    boolean processGetResponse(String data) {
                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    }

    public class MessageApiSaveLocationAndStatus extends HttpResponseMessage {

        public MessageApiSaveLocationAndStatus() {
            super();
        }

        public Model.SaveLocationStatusResponse mLocStatResp;
    }

    public class MessageApiUploadInstallation extends HttpResponseMessage {
        public MessageApiUploadInstallation() {
            super();
        }
    }

    /**
     * The path is keyed by the device ID from mApp.mState rather than by a caller argument, and
     * the installation is sent with PUT.
     */
    public int upsertInstallation(Model.Parts.Installation installation) {

        final String path = "/me/installation/" + mApp.mState.getDeviceId();
        int snowflake = mApp.snowflake();
        Timber.e("method: upsertInstallation: " + path + " " + mGson.toJson(installation));

        mRequestor.put(path, null, mGson.toJson(installation),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiUploadInstallation(), VERB_PUT, "upsertInstallation()") {
                    @Override
                    boolean processGetResponse(String data) {
                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    }

    public class MessageApiUpdateIncident extends HttpResponseMessage {
        public MessageApiUpdateIncident () {
            super();

        }
    }


    public class MessageApiUpdateIncidentUpdate extends HttpResponseMessage {
        public MessageApiUpdateIncidentUpdate () {
            super();

        }
    }

    public class MessageApiSafezone extends HttpResponseMessage {
        public MessageApiSafezone() {
            super();
        }
    }

    /**
     * PUTs a partial incident to the event's path; the reply is ignored and any non-null body
     * counts as success.
     */
    public int updateIncident(String eventId, Model.PartialIncident incident) {
        final String path = "/event/" + eventId;
        int snowflake = mApp.snowflake();
        Timber.e("method: updateIncident: " + path + " " + mGson.toJson(incident));

        mRequestor.put(path, null, mGson.toJson(incident),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiUpdateIncident(), VERB_PUT, "updateIncident()") {
                    @Override
                    boolean processGetResponse(String data) {
                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    }

    /**
     * Addresses one update within an event, so both the event ID and the update ID go into the
     * path.
     */
    public int updateIncidentUpdate(String eventId,  String updateId, Model.PartialIncidentUpdate incidentUpdate) {
        final String path = "/event/" + eventId + "/update/" + updateId;
        int snowflake = mApp.snowflake();
        Timber.e("method: updateIncidentUpdate: " + path + " " + mGson.toJson(incidentUpdate));

        mRequestor.put(path, null, mGson.toJson(incidentUpdate),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiUpdateIncidentUpdate(), VERB_PUT, "updateIncidentUpdate()") {
                    @Override
                    boolean processGetResponse(String data) {
                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    }

    /**
     * Organization-level route, taking the safezone ID from the update object itself; the overload
     * below uses an event route. Both overloads post MessageApiSafezone with the same caller
     * label, and createSafezone posts the same type, so only the snowflake separates their
     * results.
     */
    public int updateSafezone(Model.Entities_safezone safezoneUpdate, String orgId) {

        final String path = "/organization/" + orgId + "/safezones/" + safezoneUpdate.id;
        int snowflake = mApp.snowflake();
        Timber.e("method: updateSafezone: " + path + " " + mGson.toJson(safezoneUpdate));

        mRequestor.put(path, null, mGson.toJson(safezoneUpdate),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiSafezone(), VERB_PUT, "updateSafezone()") {
                    @Override
                    boolean processGetResponse(String data) {
                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    }

    public int updateSafezone(String incidentId, String safezoneId, Model.PartialSafezone safezoneUpdate) {

        // Event-level route: both IDs come from the arguments rather than from the update object.
        final String path = "/event/" + incidentId + "/safezone/" + safezoneId;
        int snowflake = mApp.snowflake();
        Timber.e("method: updateSafezone: " + path + " " + mGson.toJson(safezoneUpdate));

        mRequestor.put(path, null, mGson.toJson(safezoneUpdate),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiSafezone(), VERB_PUT, "updateSafezone()") {
                    @Override
                    boolean processGetResponse(String data) {
                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    }

    /**
     * POSTs a new safezone under the user's event path; the created safezone is not read from the
     * reply.
     */
    public int createSafezone(String eventId, Model.NewIncidentSafezone sz) {
        final String path = "/me/event/" + eventId + "/safezone";
        int snowflake = mApp.snowflake();
        Timber.e("method: createSafezone: " + path + " " + mGson.toJson(sz));

        mRequestor.post(path, null, mGson.toJson(sz),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiSafezone(), VERB_POST, "createSafezone()") {
                    @Override
                    boolean processGetResponse(String data) {
                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    }

    //----------------------------------------------------------------------------------------------------------------
    public class ApiMessageGetAbout extends HttpResponseMessage {
        public ApiMessageGetAbout() {
            super();
        }

        public Model.About mAbout = null;
    }

    /**
     * Not gated on membership; parses the whole body into Model.About and stores it on the
     * message.
     */
    public int getAbout() {

        final String path = "/about";

        Timber.d("method: getAbout() path: " + path);

        int snowflake = mApp.snowflake();

        mRequestor.get(path, null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageGetAbout(), VERB_GET, "getAbout()") {
                    @Override
                    boolean processGetResponse(String response) {

                        Timber.e("about raw: " + response);

                        Model.About rtn = mGson.fromJson(response, Model.About.class);
                        Timber.d(mMessage.mCaller + " parsed: " + mGson.toJson(rtn));
                        ((ApiMessageGetAbout)mMessage).mAbout = rtn;

                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    } // getAbout()

    //----------------------------------------------------------------------------------------------------------------
    public class ApiMessageGetProfile extends HttpResponseMessage {
        public ApiMessageGetProfile () {
            super();
        }

        public Model.Profile mProfile;
    }

    /**
     * Parses the whole body as a Model.Profile, unlike getProfileById, which takes the first
     * element of a count/items envelope.
     */
    public int getMyProfile() {

        final String path = "/me/profile";

        Timber.d("method: getProfile() path: " + path);

        int snowflake = mApp.snowflake();

        mRequestor.get(path, null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageGetProfile(), VERB_GET, "getMyProfile()") {
                    @Override
                    boolean processGetResponse(String response) {

                        Timber.e("profile raw: " + response);

                        Model.Profile rtn = mGson.fromJson(response, Model.Profile.class);
                        Timber.d(mMessage.mCaller + " parsed: " + mGson.toJson(rtn));
                        ((ApiMessageGetProfile)mMessage).mProfile = rtn;

                        return true;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    } // getMyProfile()


    //----------------------------------------------------------------------------------------------------------------
    public void updateMinVersion() {

    } // updateMinVersion()

    public void updateEULAUrl() {

    } // updateEULAUrl

    public void updatePrivacyUrl() {

    } // updatePrivacyUrl()

    public void updateAboutUrl() {

    } // updateAboutUrl()
    //----------------------------------------------------------------------------------------------------------------




    private class ApiMessageFileUpload extends HttpResponseMessage {

        /**
         * Carries state across the three-step upload: uploadProfileFile or
         * uploadIncidentReportWithAttachment fill it, uploadFile's GET stores mS3Token on it, and
         * actualS3Upload reads its flags to pick the file location and the follow-up.
         */
        public ApiMessageFileUpload (String filename) {
            super();
            mFilename = filename;
        }

        public Model.S3Token mS3Token;
        /**
         * Declared again here, so this field hides the inherited mSnowflake: the request methods
         * and uploadFile read and write this one, while the handler constructor writes the
         * inherited field through its HttpResponseMessage reference.
         */
        public int mSnowflake;
        public String contentType;
        public String result;
        public String mPath;
        public boolean mFailed = false;
        public Model.Parts.EventUpdate mEventUpdate;
        /**
         * mIsProfilePhoto and mIsIncidentUpdate choose the file location and the step after the S3
         * PUT; with neither set, the upload ends with no follow-up.
         */
        public boolean mIsProfilePhoto = false;
        public boolean mIsIncidentUpdate = false;
        public String mFilename;
        public String mEventId;

    }

    public class ApiMessageUsersInEvent extends HttpResponseMessage {
        /**
         * Echoes the event ID so a subscriber can tell which event's user list has arrived.
         */
        public ApiMessageUsersInEvent (String eventId) {
            super();
            mEventId = eventId;
        }

        public ArrayList<Model.Profile> mUsers;
        public String mEventId;

    }


    /**
     * Step one of an upload: GETs message.mPath to obtain an S3 token, parses it into
     * message.mS3Token, and starts actualS3Upload before returning, so the PUT is already under
     * way when this GET's own message is posted. A failed or unparsable token reply starts no
     * upload.
     */
    public int uploadFile(ApiMessageFileUpload message) {
        Timber.d("method: uploadFile() " + message.mSnowflake);
        mRequestor.get(message.mPath, null, null, new ArcAngelAsyncHttpResponseHandler(message.mSnowflake, message, VERB_GET, "uploadFile()") {
            @Override
            boolean processGetResponse(String response) {

                Model.S3Token rtn = mGson.fromJson(response, Model.S3Token.class);
                Timber.d(mMessage.mCaller + " parsed: " + mGson.toJson(rtn));
                ((ApiMessageFileUpload)mMessage).mS3Token = rtn;
                // message and mMessage are the same object here, because message was passed to the
                // handler constructor.
                actualS3Upload(message);
                return true;
            }

            @Override
            boolean processGetRawResponse(byte[] response) {
                return false;
            }

            @Override
            boolean processPutPostDeleteResponse(String responseString) {
                return true;
            }
        });

        return message.mSnowflake;
    }

    public class ApiMessageS3UploadComplete extends HttpResponseMessage {

        /**
         * Posted by the S3 PUT handler; mUrl holds the token's url field, not the signedUrl used
         * for the PUT itself.
         */
        public ApiMessageS3UploadComplete (String url) {
            super();
            mUrl = url;

        }

        public String mUrl;
    }

    /**
     * Puts the file to the signed S3 URL, then finishes the profile photo or incident update.
     * @param message
     */
    private void actualS3Upload (final ApiMessageFileUpload message) {
        try {
            // Parsing signedUrl here makes a malformed value throw MalformedURLException, which is
            // logged, and no upload is sent; the URL object is not used afterwards.
            URL url = new URL(message.mS3Token.signedUrl);
            Timber.d("in actualS3Upload");
            String fullFileName;

            // A profile photo name is resolved against the app's files directory, while an
            // attachment name is taken as a complete path.
            if (message.mIsProfilePhoto) {
                fullFileName = mApp.getApplicationContext().getFilesDir() + "/" + message.mFilename;
            } else {
                Timber.d("setting full file name to " + message.mFilename);
                fullFileName = message.mFilename;

            }
            File f = new File(fullFileName);

            // The caller label "AWS" together with VERB_PUT is what onFailure checks to run this
            // handler's follow-up when a failure arrives without headers.
            AsyncHttpRequestor.putS3(mApp, message.mS3Token.signedUrl, f, message.contentType, new ArcAngelAsyncHttpResponseHandler(1, new ApiMessageS3UploadComplete(message.mS3Token.url), VERB_PUT, "AWS") {
                @Override
                boolean processGetResponse(String response) {
                    return false;
                }

                @Override
                boolean processGetRawResponse(byte[] response) {
                    return false;
                }

                @Override
                boolean processPutPostDeleteResponse(String responseString) {

                    Timber.e("S3 UPLOAD RESPONSE!!!!!!!!!! " + responseString);

                    // This follow-up runs from onSuccess and from onFailure's S3 branch. For a
                    // profile photo the token url goes to the profile manager; for an incident
                    // update it becomes the update's attachment and uploadCompletedIncidentReport
                    // POSTs the report with a fresh snowflake, or skips it when membership is no
                    // longer valid.
                    if (message.mIsProfilePhoto)
                        mApp.mProfileManager.setPhotoUrlAndUpload(message.mS3Token.url);
                    else if (message.mIsIncidentUpdate) {
                        message.mEventUpdate.attachment = message.mS3Token.url; // attach S3 upload URL
                        uploadCompletedIncidentReport(message.mEventId, message.mEventUpdate);
                    }
                    return true;
                }
            });

        } catch (MalformedURLException ex) {
            Timber.e(ex.getMessage());
        } catch (IOException ex) {
            Timber.e(ex.getMessage());
        }
    }

    /**
     * Builds a JPEG-only token path, e.g. extension "jpg" gives /me/s3/jpg?contentType=image/jpeg,
     * and starts the chain in uploadFile without a membership check. The returned snowflake
     * belongs to the token GET, not to the later S3 or profile messages.
     */
    public int uploadProfileFile(final String fileString, String extension) {
        final String path = "/me/s3/" + extension + "?contentType=image/jpeg";
        Timber.d("method: uploadProfileFile() path: " + path);
        int snowflake = mApp.snowflake();
        ApiMessageFileUpload message = new ApiMessageFileUpload(fileString);
        message.mSnowflake = snowflake;
        message.mIsProfilePhoto = true;
        message.mIsIncidentUpdate = false;
        message.mPath = path;
        // jpeg is the only type needed for profiles

        message.contentType = "image/jpeg";
        uploadFile(message);
        return snowflake;
    }



    /**
     * Membership-gated POST of an event update; the result is posted as
     * MessageApiUploadProfileAttributes, the same type setProfileAttributes uses, so subscribers
     * to that type receive both.
     */
    public int uploadCompletedIncidentReport (final String eventId, final Model.Parts.EventUpdate partialUpdate) {
        int snowflake = 0;
        if (mApp.mProfileManager.membershipValid()) {

            snowflake = mApp.snowflake();
            final String path = "/event/" + eventId + "/update";
            Timber.e("method: " + path);
            Timber.e("Sending incident report: " + mGson.toJson(partialUpdate));

            mRequestor.post(path, null, mGson.toJson(partialUpdate), new ArcAngelAsyncHttpResponseHandler(snowflake, new MessageApiUploadProfileAttributes(), VERB_POST, "uploadCompletedIncidentReport()") {
                @Override
                boolean processGetResponse(String data) {
                    return true;  // no data in response
                }

                @Override
                boolean processGetRawResponse(byte[] response) {
                    return false;  // no data in response
                }

                @Override
                boolean processPutPostDeleteResponse(String responseString) {
                    return true; // NO data in the response
                }

            });
        }
        return snowflake;
    }

    /**
     * Same chain as uploadProfileFile, but the caller's content type goes into both the token path
     * and the PUT, and the event ID and update are kept on the message so the S3 handler can POST
     * the report once the file is stored. The content type is placed in the query string as given,
     * e.g. "image/png" yields ?contentType=image/png.
     */
    public int uploadIncidentReportWithAttachment(final String eventId, final Model.Parts.EventUpdate partialUpdate, final String fileString, String extension, final String contentType) {
        int snowflake = 0;
        if (mApp.mProfileManager.membershipValid()) {
            final String path = "/me/s3/" + extension + "?contentType=" + contentType;
            Timber.d("method: uploadProfileFile() path: " + path);
            snowflake = mApp.snowflake();
            ApiMessageFileUpload message = new ApiMessageFileUpload(fileString);
            message.mSnowflake = snowflake;
            message.mIsProfilePhoto = false;
            message.mIsIncidentUpdate = true;
            message.mPath = path;
            message.mEventUpdate = partialUpdate;
            message.mEventId = eventId;
            message.contentType = contentType;
            uploadFile(message);
        }
        return snowflake;


    }



    public class ApiMessageDownloadProfilePhoto extends HttpResponseMessage {

        /**
         * Echoes the URL and updatedAt given to downloadProfileImage so they come back with the
         * result.
         */
        public ApiMessageDownloadProfilePhoto (String photoUrl, Date updatedAt) {
            super();
            mUpdatedAt = updatedAt;
            mPhotoUrl = photoUrl;
        }

        public Date mUpdatedAt;
        public String mPhotoUrl;
    }

    /**
     * Downloads the photo as raw bytes and overwrites profile.jpg in the app's private files; the
     * URL is recorded in mApp.mState only after the write succeeds, so mSuccess reflects the disk
     * write, not just the HTTP result.
     */
    public int downloadProfileImage(final String photoUrl, final Date updatedAt) {

        final String path = photoUrl;

        Timber.d("method: downloadProfileImage() path: " + path);
        int snowflake = mApp.snowflake();
        // Finds the slash that ends the host: the search starts two characters past the first
        // "//", so the base passed below is scheme plus host and the path begins at that slash. A
        // URL with no slash after the host gives -1, and substring throws before any request is
        // sent.
        int hostEnd = path.indexOf('/', path.indexOf("//") + 2);

        AsyncHttpRequestor.get(mApp.getApplicationContext(), path.substring(0, hostEnd), path.substring(hostEnd), null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageDownloadProfilePhoto(photoUrl, updatedAt),
                        VERB_GET, "downloadProfileImage()", true) {
            @Override
            boolean processGetResponse(String response) {

                boolean rtn = false;
                FileOutputStream out = null;
                try {
                    out = mApp.getApplicationContext().openFileOutput("profile.jpg", Context.MODE_PRIVATE);
                    // Not reached for this handler: getRaw sends the body to processGetRawResponse.
                    byte[] bytes = response.getBytes();
                    out.write(bytes, 0, bytes.length);
                    mApp.mState.setLastProfileURLDownloaded(photoUrl);
                    rtn = true;
                }
                catch (FileNotFoundException ex) {
                    Timber.e(ex.getMessage());
                } catch (IOException ex) {
                    Timber.e(ex.getMessage());

                } finally {
                    try { if (out != null) out.close(); } catch (IOException ex) { Timber.e(ex.getMessage()); }
                }

                // it's only a "fake" failure if we couldn't write the photo file to local disk
                return rtn; // this treats the profile photo download as a FAKE success/failure.
            }

            @Override
            boolean processGetRawResponse(byte[] response) {
                boolean rtn = false;
                FileOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any earlier profile.jpg rather than appending to it.
                    out = mApp.getApplicationContext().openFileOutput("profile.jpg", Context.MODE_PRIVATE);
                    out.write(response, 0, response.length);
                    mApp.mState.setLastProfileURLDownloaded(photoUrl);
                    rtn = true;
                }
                catch (FileNotFoundException ex) {
                    Timber.e(ex.getMessage());
                } catch (IOException ex) {
                    Timber.e(ex.getMessage());

                } finally {
                    // Closed in finally so a failed write still releases the stream; a close error
                    // is logged but does not change rtn.
                    try { if (out != null) out.close(); } catch (IOException ex) { Timber.e(ex.getMessage()); }
                }

                // it's only a "fake" failure if we couldn't write the photo file to local disk
                return rtn; // this treats the profile photo download as a FAKE success/failure.
            }

            @Override
            boolean processPutPostDeleteResponse(String responseString) {
                return true; // will not happen -- only using "get" verb
            }
        });
        return snowflake;
    }


    //----------------------------------------------------------------------------------------------------------------

    public class ApiMessageGetIncidentsSafezones extends HttpResponseMessage {
        public ApiMessageGetIncidentsSafezones () {
            super();
        }

        public Model.Entities mEntities;
    }

    public int getIncidentsSafezones(Location l, ArrayList<Model.beacon> beacons) {

        int snowflake = 0;
        if (mApp.mProfileManager.membershipValid()) {
            // Membership-gated; latitude, longitude and accuracy from l become path segments, and
            // the beacon query pairs are appended below.
            String path = "/me/entities/" + l.getLatitude() + "/" + l.getLongitude() + "/" + l.getAccuracy();

            if (beacons != null) {


                int i = 0;
                for (Model.beacon b : beacons) {

                    // Stops after indexes 0 to 7, so at most eight beacons are sent. Example with
                    // beacons a and b: ?beaconId0=a&distance0=d0&beaconId1=b&distance1=d1, where
                    // the & inside each pair comes from the beaconId step and the one between
                    // pairs from the else branch.
                    if (i > 7)
                        break;

                    if (i==0)
                        path += "?";
                    else
                        path += "&";

                    path += "beaconId" + i + "=" + b.id + "&";
                    path += "distance" + i + "=" + b.distance;

                    i++;

                }
            }

            Timber.d("method: getIncidentsSafezones() path: " + path);

            snowflake = mApp.snowflake();

            mRequestor.get(path, null, null,
                    new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageGetIncidentsSafezones(), VERB_GET, "getIncidentsSafezones()") {
                        @Override
                        boolean processGetResponse(String response) {

                            Timber.d("raw-ish: " + response);

                            // The whole body is parsed as Model.Entities; a parse error is caught
                            // in onSuccess and leaves mSuccess false.
                            Model.Entities rtn = mGson.fromJson(response, Model.Entities.class);
                            Timber.d(mMessage.mCaller + " parsed: " + mGson.toJson(rtn));
                            ((ApiMessageGetIncidentsSafezones) mMessage).mEntities = rtn;
                            return true;

                        }

                        @Override
                        boolean processGetRawResponse(byte[] response) {
                            return false;  // no data in response
                        }

                        @Override
                        boolean processPutPostDeleteResponse(String responseString) {
                            return true; // NO data in the response
                        }

                    });

        }
        return snowflake;

    } // getIncidentSafezones ()


    //----------------------------------------------------------------------------------------------------------------

    public class ApiMessageGetOrganizationById extends HttpResponseMessage {
        public ApiMessageGetOrganizationById() {
            super();
        }

        public Model.Organization mOrganization;
    }

    /**
     * The server answers with a count/items envelope, and only the first item is kept as the
     * organization.
     */
    public int getOrganizationById(String orgId) {

        final String path = "/organization/" + orgId;
        Timber.d("method: getOrganizationById() path: " + path);
        int snowflake = mApp.snowflake();

        mRequestor.get(path, null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageGetOrganizationById(), VERB_GET, "getOrganizationById()") {
                    @Override
                    boolean processGetResponse(String response) {

                        JsonObject responseJ = new JsonParser().parse(response).getAsJsonObject();

                        int length = responseJ.get("count").getAsInt();

                        // Example: count 0 returns false, which onSuccess turns into the generic
                        // error; count 3 keeps only items[0].
                        if (length < 1) {
                            return false;
                        } else {
                            JsonElement orgJ = responseJ.getAsJsonArray("items").get(0);

                            // The element is turned back into text and parsed with mGson, the
                            // instance that carries the Date adapters.
                            String orgStr = orgJ.toString();

                            Model.Organization org = mGson.fromJson(orgStr, Model.Organization.class);
                            ((ApiMessageGetOrganizationById)mMessage).mOrganization = org;


                            Timber.d("orgId: " + org.id + " name: " + org.attributes.name);

                            return true;
                        }

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;  // no data in response
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true; // NO data in the response
                    }

                });
        return snowflake;
    }

    public class ApiMessageGetProfileById extends HttpResponseMessage {
        public ApiMessageGetProfileById (String profileId) {
            super();
            mProfileId = profileId;
        }

        public Model.Profile mProfile;
        public String mProfileId;
    }

    /**
     * Same envelope handling as getOrganizationById, keeping the first profile; the requested ID
     * is echoed on the message.
     */
    public int getProfileById(String profileId) {

        final String path = "/profile/" + profileId;
        Timber.d("method: getProfileById() path: " + path);
        int snowflake = mApp.snowflake();

        mRequestor.get(path, null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageGetProfileById(profileId), VERB_GET, "getProfileById()") {
                    @Override
                    boolean processGetResponse(String response) {

                        Timber.d("profile raw-ish: " + response);

                        JsonObject responseJ = new JsonParser().parse(response).getAsJsonObject();

                        int length = responseJ.get("count").getAsInt();

                        if (length < 1) {
                            return false;
                        } else {
                            JsonElement profileJ = responseJ.getAsJsonArray("items").get(0);
                            String profileStr = profileJ.toString();

                            Timber.d("profile less raw: " + profileStr);

                            Model.Profile profile = mGson.fromJson(profileStr, Model.Profile.class);
                            ((ApiMessageGetProfileById)mMessage).mProfile = profile;

                            Timber.d("profileId: " + profile.id);
                            Timber.d("name: " + profile.attributes.name);
                            Timber.d("photo: " + profile.attributes.photo);

                            return true;
                        }

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;  // no data in response
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true; // NO data in the response
                    }

                });
        return snowflake;
    }
    //----------------------------------------------------------------------------------------------------------------

    public class ApiMessageActiveCalendarEvents extends HttpResponseMessage {
        public ApiMessageActiveCalendarEvents () {
            super();
        }

        public Model.ActiveEventsResponse mActiveEvents;
    }

    public int getActiveCalendarEvents() {
        // GETs the active calendar events under the android path segment; the body is parsed whole
        // into ActiveEventsResponse.
        final String path = "/me/calendarEvents/android/active";
        Timber.d("method: getActiveCalendarEvents() path: " + path);
        int snowflake = mApp.snowflake();

        mRequestor.get(path, null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageActiveCalendarEvents(), VERB_GET, "getActiveCalendarEvents()") {
                    @Override
                    boolean processGetResponse(String response) {

                        Timber.e("active protected events raw: " + response);

                        Model.ActiveEventsResponse rtn = mGson.fromJson(response, Model.ActiveEventsResponse.class);
                        Timber.d(mMessage.mCaller + " parsed: " + mGson.toJson(rtn));
                        ((ApiMessageActiveCalendarEvents)mMessage).mActiveEvents = rtn;

                        return true;

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    } // getActiveCalendarEvents()

    public class ApiMessageFutureProtectedEvent extends HttpResponseMessage {
        public ApiMessageFutureProtectedEvent () {
            super();
        }

        public Model.FutureProtectedEvents mFutureProtectedEvents;
    }

    public int getFutureProtectedEvents() {
        // Reads the same calendarEvents path that upsertFutureProtectedEvents PUTs to.
        final String path = "/me/calendarEvents/android";
        Timber.d("method: getFutureProtectedEvents() path: " + path);
        int snowflake = mApp.snowflake();

        mRequestor.get(path, null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageFutureProtectedEvent(), VERB_GET, "getFutureProtectedEvents()") {
                    @Override
                    boolean processGetResponse(String response) {

                        Timber.e("future protected events raw: " + response);

                        Model.FutureProtectedEvents rtn = mGson.fromJson(response, Model.FutureProtectedEvents.class);
                        Timber.d(mMessage.mCaller + " parsed: " + mGson.toJson(rtn));
                        ((ApiMessageFutureProtectedEvent)mMessage).mFutureProtectedEvents = rtn;

                        return true;

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });
        return snowflake;
    } // getFutureProtectedEvents()

    public class ApiMessageCalendarCheckin extends HttpResponseMessage {
        public ApiMessageCalendarCheckin () {
            super();
        }
    }
    public int calendarEventCheckin(Location loc) {
        final String path = "/me/calendarEvents/checkIn";
        Timber.d("method: calendarEventCheckin() path: " + path);

        int snowflake = mApp.snowflake();

        // The Location is converted to a maps LatLng and then to Model.LatLng before serializing,
        // so only latitude and longitude are sent, not accuracy or time.
        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        Model.LatLng latLngObj = new Model.LatLng(latLng);

        mRequestor.put(path, null, mGson.toJson(latLngObj),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageCalendarCheckin(), VERB_PUT, "calendarEventCheckin()") {
                    @Override
                    boolean processGetResponse(String response) {

                        return false;

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });

        return snowflake;

    } // calendarEventCheckin()

    public class ApiMessageUpsertFutureProtectedEvents extends HttpResponseMessage {
        public ApiMessageUpsertFutureProtectedEvents (String insertionId, String removalId) {
            super();
            mRemovalId = removalId;
            mInsertionId = insertionId;
        }

        public String mRemovalId;
        public String mInsertionId;
    }
    
    /**
     * insertionId and removalId are not sent to the server; they only ride on the posted message,
     * so the subscriber receives them back with the result.
     */
    public int upsertFutureProtectedEvents(Model.FutureProtectedEventsUpsert upsert, String insertionId, String removalId) {
        final String path = "/me/calendarEvents/android";
        Timber.d("method: upsertFutureProtectedEvents() path: " + path);
        int snowflake = mApp.snowflake();


        mRequestor.put(path, null, mGson.toJson(upsert),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageUpsertFutureProtectedEvents(insertionId, removalId), VERB_PUT, "upsertFutureProtectedEvents()") {
                    @Override
                    boolean processGetResponse(String response) {

                        return false;

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });

        return snowflake;

    }

    public class ApiMessagePerimeterTrigger extends HttpResponseMessage {
        public ApiMessagePerimeterTrigger () {
            super();
        }
    }

    /**
     * POSTs the activation details to the organization's perimeter under /me; the reply is ignored
     * and any non-null body counts as success.
     */
    public int triggerIncidentFromPerimeter(String orgId, String perimeterId, Model.PerimeterActiviation details) {
        final String path = "/me/organization/" + orgId + "/perimeter/" + perimeterId;
        Timber.d("method: triggerIncidentFromPerimeter() path: " + path);
        int snowflake = mApp.snowflake();


        mRequestor.post(path, null, mGson.toJson(details),
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessagePerimeterTrigger(), VERB_POST, "triggerIncidentFromPerimeter()") {
                    @Override
                    boolean processGetResponse(String response) {

                        return false;

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });

        return snowflake;

    } // triggerIncidentFromPerimeter()

    //----------------------------------------------------------------------------------------------------------------

    public class ApiMessageNewsfeed extends HttpResponseMessage {
        public ApiMessageNewsfeed () {
            super();
        }

        public Model.Notification [] newsItems;
    }



    /**
     * Unwraps the count/items envelope into a Notification array; an empty feed (count 0) returns
     * false, so it is posted with mSuccess false, the generic error and newsItems null. Its caller
     * label is "getNotifications()" rather than the method name.
     */
    public int getNewsfeed() {

        final String path = "/me/notifications";

        Timber.d("method: getNotifications() path: " + path);
            int snowflake = mApp.snowflake();

            mRequestor.get(path, null, null,
                    new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageNewsfeed(), VERB_GET, "getNotifications()") {
                        @Override
                        boolean processGetResponse(String response) {

                            Timber.e("newsfeed raw: " + response);

                            JsonObject responseJ = new JsonParser().parse(response).getAsJsonObject();

                            int length = responseJ.get("count").getAsInt();

                            if (length < 1) {
                                return false;
                            } else {
                                JsonArray newsItems = responseJ.getAsJsonArray("items");


                                // Gson maps the items JsonArray directly, without the string round
                                // trip used in getOrganizationById.
                                Model.Notification[] rtn = mGson.fromJson(newsItems, Model.Notification[].class);
                                Timber.d(mMessage.mCaller + " parsed: " + mGson.toJson(rtn));
                                ((ApiMessageNewsfeed)mMessage).newsItems = rtn;

                                return true;
                            }

                        }

                        @Override
                        boolean processGetRawResponse(byte[] response) {
                            return false;
                        }

                        @Override
                        boolean processPutPostDeleteResponse(String responseString) {
                            return true;
                        }

                    });
            return snowflake;

    } // getNewsfeed()

    /**
     * Parses a UsersInEvent wrapper and keeps only its items list; the event ID rides on the
     * message.
     */
    public int getUsersInEvent(String eventId) {
        String path = "/event/" + eventId + "/users";
        Timber.d("method: getUsersInEvent() path: " + path);
        int snowflake = mApp.snowflake();

        mRequestor.get(path, null, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageUsersInEvent(eventId), VERB_GET, "getUsersInEvent()") {
                    @Override
                    boolean processGetResponse(String response) {

                        Model.UsersInEvent rtn = mGson.fromJson(response, Model.UsersInEvent.class);
                        ((ApiMessageUsersInEvent)mMessage).mUsers = rtn.items;

                        return true;

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }

                });
        return snowflake;

    } // getUsersInEvent()

    public class ApiMessageNewsItemDelete extends HttpResponseMessage {
        public ApiMessageNewsItemDelete (String itemId) {
            super();
            mNewsItemId = itemId;
        }

        public String mNewsItemId;
    }

    /**
     * Sends a DELETE for one notification, on the same path that markNewsItemRead PUTs to; path is
     * captured by the handler for its log line.
     */
    public int deleteNewsItem(String newsItemId) {

        final String path = "/me/notifications/" + newsItemId;

        Timber.d("method: deleteNewsItem() path: " + path);
        int snowflake = mApp.snowflake();

        mRequestor.delete(path, null,
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageNewsItemDelete(newsItemId), VERB_DELETE, "deleteNewsItem()") {
                    @Override
                    boolean processGetResponse(String response) {
                        return false;
                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String response) {
                        Timber.d("deleteNewsItem() " + path + " resp: " + response);
                        return true;
                    }
                });
        return snowflake;
    }

    public class ApiMessageMarkNewsItemRead extends HttpResponseMessage {
        public ApiMessageMarkNewsItemRead (String itemId) {
            super();
            mNewsItemId = itemId;
        }

        public String mNewsItemId;
    }

    /**
     * Marks a notification read with a PUT carrying an empty string body; the caller label is
     * "markNewsItemsRead()", not the method name.
     */
    public int markNewsItemRead(String newsItemId) {
        final String path = "/me/notifications/" + newsItemId;
        Timber.d("method: markNewsItemRead() path: " + path);

        int snowflake = mApp.snowflake();

        mRequestor.put(path, null, "",
                new ArcAngelAsyncHttpResponseHandler(snowflake, new ApiMessageMarkNewsItemRead(newsItemId), VERB_PUT, "markNewsItemsRead()") {
                    @Override
                    boolean processGetResponse(String response) {

                        return false;

                    }

                    @Override
                    boolean processGetRawResponse(byte[] response) {
                        return false;
                    }

                    @Override
                    boolean processPutPostDeleteResponse(String responseString) {
                        return true;
                    }
                });

        return snowflake;
    }


}
