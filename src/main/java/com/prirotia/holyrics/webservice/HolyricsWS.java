/*
 * Calls the server's SOAP web service over HTTP through one shared instance. Each public method
 * names a remote operation and a timeout in milliseconds. staticReturnCall builds a SOAP 1.1
 * request with positional arguments, posts it to a URL rebuilt from WebServiceUtils on each call,
 * and returns the response as text. Any failure, including building the URL, becomes a
 * ConnectionFailedException with no message. outdatedWB separately shows a notice dialog.
 */
package com.prirotia.holyrics.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.prirotia.holyrics.R;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HolyricsWS implements IHolyricsWS {

    private static final String NAMESPACE = "http://webservice.holyrics.prirotia.com/";

    /**
     * Created lazily under the class lock; only the context of the first getInstance call is kept.
     */
    private static HolyricsWS instance;
    private Context context;

    public static synchronized HolyricsWS getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton holds no Activity.
            instance = new HolyricsWS(context.getApplicationContext());
        }
        return instance;
    }

    private HolyricsWS(Context context) {
        this.context = context;
    }

    /**
     * Rebuilt on every call, so a changed server address or port applies to the next request.
     */
    private static String getURL(Context context) throws ConnectionFailedException {
        return "http://"
                + WebServiceUtils.getIp(context)
                + ":"
                + WebServiceUtils.getPortHolyrics(context)
                + "/holyricsWS";
    }

    /**
     * Works like staticReturnCall, but with a fixed 6000 ms timeout, and the response is ignored.
     */
    private void staticVoidCall(String function, Object... args) throws ConnectionFailedException {
        try {
            SoapObject request = new SoapObject(NAMESPACE, function);
            SoapSerializationEnvelope serial = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            // With implicitTypes set, ksoap2 leaves xsi:type attributes off the arguments.
            serial.implicitTypes = true;
            serial.setOutputSoapObject(request);
            for (int i = 0; i < args.length; i++) {
                // Parameters are named by position: the first argument becomes arg0, the second
                // arg1.
                request.addProperty("arg" + i, args[i]);
            }
            HttpTransportSE ht = new HttpTransportSE(getURL(context), 6000);
            // The SOAP action is the namespace joined to the operation name, inside double quotes.
            ht.call("\"" + NAMESPACE + function + "\"", serial);
        } catch (Exception e) {
            // The cause is dropped, so callers cannot tell a timeout from a fault or a bad URL.
            throw new ConnectionFailedException();
        }
    }

    private String staticReturnCall(String function, int timeout, Object... args) throws ConnectionFailedException {
        try {
            SoapObject request = new SoapObject(NAMESPACE, function);
            // An envelope for each call, so that calls from other threads don't overwrite it.
            SoapSerializationEnvelope serial = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            serial.implicitTypes = true;
            serial.setOutputSoapObject(request);
            for (int i = 0; i < args.length; i++) {
                request.addProperty("arg" + i, args[i]);
            }
            HttpTransportSE ht = new HttpTransportSE(getURL(context), timeout);
            ht.call("\"" + NAMESPACE + function + "\"", serial);
            // A null response throws here and so also ends as ConnectionFailedException.
            return serial.getResponse().toString();
        } catch (Exception e) {
            throw new ConnectionFailedException();
        }
    }

    @Override
    public String getSharedFiles(String xmlData) throws ConnectionFailedException {
        return staticReturnCall("getSharedFiles", 20000, xmlData);
    }

    @Override
    public String sendSharedFiles(String xmlData) throws ConnectionFailedException {
        return staticReturnCall("sendSharedFiles", 10000, xmlData);
    }

    @Override
    public String initRemoteControl(String xmlData) throws ConnectionFailedException {
        return staticReturnCall("initRemoteControl", 10000, xmlData);
    }

    @Override
    public String changeRemoteControlIndex(String xmlData) throws ConnectionFailedException {
        return staticReturnCall("changeRemoteControlIndex", 10000, xmlData);
    }

    @Override
    public String getStreaming(String xmlData) throws ConnectionFailedException {
        return staticReturnCall("getStreaming", 2000, xmlData);
    }

    @Override
    public String getPlaylist(String xmlData) throws ConnectionFailedException {
        return staticReturnCall("getPlaylist", 3000, xmlData);
    }

    @Override
    public String webService(String xmlData, int timeOut) throws ConnectionFailedException {
        return staticReturnCall("webService", timeOut, xmlData);
    }

    /**
     * The dialog cannot be dismissed except by OK, which runs callback if one is given. Call this
     * on the main thread with a context that can show windows.
     */
    public static void outdatedWB(final Context context, final Runnable callback) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.run();
                }
            }
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.msg_webservice_outdated_program)
                .setCancelable(false)
                .setPositiveButton(R.string.word_ok, dialogClickListener)
                .show();
    }

}
