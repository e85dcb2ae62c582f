package com.talnobex.ota.checker.validators;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talnobex.ota.checker.utils.CallableWithFutureTask;
import com.talnobex.ota.checker.utils.Constants;
import com.talnobex.ota.checker.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Both server checks run asynchronously. Each call starts at most one request and returns the
 * result stored by earlier requests, so the first call usually reports false.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class ConnectivityValidator extends CallableWithFutureTask {

    protected URL mUrl;

    protected KeyStore mKeyStore;

    protected HttpsURLConnection mConnection;
    
    /**
     * Per-server state. Checked is set once a request has been started, Result holds the last HTTP
     * status or -1, and the counter caps how many requests are started. The redswan fields follow
     * the same rules.
     */
    protected boolean cgbeChecked;
    protected int cgbeAttemptsCounter;
    protected boolean cgbeConnectionStatus;
    protected int cgbeResult;
    protected String cgbeStatusStr;

    protected boolean redswanChecked;
    protected int redswanAttemptsCounter;
    protected boolean redswanConnectionStatus;
    protected int redswanResult;
    protected String redswanStatusStr;
    
    protected String suid;

    public ConnectivityValidator(Activity activity, ExecutorService executorService) {
        super(activity, executorService);
        mUrl = null;
        mKeyStore = null;
        mConnection = null;

        cgbeChecked = false;
        cgbeAttemptsCounter = 0;
        cgbeConnectionStatus = false;
        // -1 means no response yet, the same value cgbeConnect returns on any failure.
        cgbeResult = -1;
        cgbeStatusStr = "unknown";

        redswanChecked = false;
        redswanAttemptsCounter = 0;
        redswanConnectionStatus = false;
        redswanResult = -1;
        redswanStatusStr = "unknown";
        
        suid = null;
    }

    /**
     * Set the suid used for the CGBE/Redswan check.
     * 
     * @param suid
     *            The device SUID read from RootPA
     */
    public void setSuid(String suid) {
        this.suid = suid;
    }

    /**
     * Gets telephony information (IMEI)
     * 
     * @param mapping
     *            If set to true will display "IMEI = 1234" else will display "IMEI: 1234"
     * @return A formated string which contains telephony information
     */
    public String getTelephonyInfo(boolean mapping) {

        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        StringBuffer sb = new StringBuffer();

        if (mapping) {
            sb.append("IMEI = ");
        } else {
            sb.append("IMEI: ");
        }
        // requestPermissions only shows the prompt and returns at once, so on first use the IMEI
        // read below can still fail.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 0);
        }
        try {
            // A SecurityException is swallowed, leaving the label with no value. A null device ID
            // is appended as the text "null".
            sb.append(manager.getDeviceId());
        } catch (SecurityException se) {
        }
        sb.append(System.getProperty("line.separator"));

        if (mapping) {
            sb.append("MNO = ");
        } else {
            sb.append("MNO: ");
        }
        sb.append(manager.getNetworkOperatorName());
        return sb.toString();
    }

    /**
     * Checks whether the application has Internet connectivity
     * 
     * @return true if the app has Internet access, and false otherwise
     */
    public boolean hasInternetConnectivity() {
        boolean state = false;
        boolean connected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Requires an active network that is both available and connected; null means there is no
        // default network.
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            state = true;
        }
        connected = state;
        /*
         * We handle the special case of ARNDALE board which is reporting Ethernet network via
         * ConnectivityManager
         */
        if (!state) {
            // checkArndale starts a cat process, so it runs only when the normal check failed. On
            // that board an Ethernet network counts even when it is not reported as connected.
            if (Utils.checkArndale()) {
                Log.d("TalnobexOTAChecker", "ARNDALE board detected");
                if (networkInfo != null) {
                    if (ConnectivityManager.TYPE_ETHERNET == networkInfo.getType()) {
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Gets connectivity information
     * 
     * @param mapping
     *            If set to true will display "Network = WiFi" else will display "Network: WiFi"
     * @return A formated string which contains connectivity information
     */
    public String getConnectivityInfo(boolean mapping) {
        StringBuffer sb = new StringBuffer();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (mapping) {
            sb.append("Network = ");
        } else {
            sb.append("Network: ");
        }
        if (networkInfo == null) {
            sb.append("none");
        } else {
            sb.append(networkInfo.getTypeName());
            sb.append(" / ");
            sb.append(networkInfo.getSubtypeName());
        }
        return sb.toString();
    }

    ////////////// CGBE
    /**
     * Connects to a given URL and returns the server status code
     * 
     * @param targetUrl
     *            The url to connect to
     * @return The connection status and -1 if any exception
     */
    protected int cgbeConnect(String targetUrl) {
        OutputStream out = null;
        BufferedOutputStream bos = null;
        int responseCode = -1;

        try {
            // An unparsable URL leaves mUrl null and returns -1 before any certificate work.
            mUrl = new URL(targetUrl);
        } catch (Exception e) {
            Log.e("TalnobexOTAChecker", "Error: Client url failed, " + e);
            mUrl = null;
            return -1;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new ByteArrayInputStream(Constants.CA_SSL_CERT());
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();
            // The key store holds only the certificate from Constants.CA_SSL_CERT, so the server
            // chain must lead to it. The platform's default CAs are not consulted for this
            // connection.
            mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            mKeyStore.load(null, null);
            mKeyStore.setCertificateEntry("ca", ca);
        } catch (Exception e) {
            Log.e("TalnobexOTAChecker", "Error: Certificate creation failed, " + e);
            return -1;
        }

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(mKeyStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            mConnection = (HttpsURLConnection) mUrl.openConnection();
            mConnection.setSSLSocketFactory(ctx.getSocketFactory());
            // Connect and read timeouts of 2000 ms each bound one attempt to about 4 seconds of
            // waiting.
            mConnection.setConnectTimeout(2000);
            mConnection.setReadTimeout(2000);
            mConnection.setDoOutput(true);
            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("Content-type", "application/vnd.mcorecm+xml;v=1.0");
            mConnection.setRequestProperty("Accept", "application/vnd.mcorecm+xml;v=1.0");
            mConnection.setRequestProperty("User-Agent", "rpa/1.0");
            out = mConnection.getOutputStream();
            bos = new BufferedOutputStream(out);
            // The POST body is empty; the server's status code alone is the answer.
            String requestString = "";
            bos.write(requestString.getBytes());
            bos.flush();
            // Any HTTP status is returned as is. -1 marks a failure before a status was read,
            // including certificate and timeout errors.
            responseCode = mConnection.getResponseCode();
            Log.d("TalnobexOTAChecker", "SE connection success: url=" + targetUrl + ", status=" + responseCode);
        } catch (Exception e) {
            Log.e("TalnobexOTAChecker", "Error: SE connection failed, " + e);
            return -1;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // mConnection is cleared on every path, so it is non-null only while a request is in
            // progress.
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        return responseCode;
    }

    /**
     * Checks whether the device is set up to connect to CGBE or not. It results in an HTTP
     * request. The return is an HTTP status. A status 204 means "No content", which is
     * interpreted as success
     * 
     * @return true if the device reaches CGBE, and false otherwise
     */
    public boolean hasCGBEConnectivity() {
        // no connectivity check without a suid
        if (suid == null) {
            return false;
        }

        /* retry only while HTTP status is neither 204 nor 404 and fewer than 10 attempts were made */
        if (((cgbeChecked) && ((cgbeResult == HttpURLConnection.HTTP_NO_CONTENT) || (cgbeResult == HttpURLConnection.HTTP_NOT_FOUND)))
                || (cgbeAttemptsCounter >= 10)) {
            return cgbeConnectionStatus;
        }

        // Without network access no request is started and no attempt is counted.
        if (hasInternetConnectivity()) {
            cgbeAttemptsCounter++;
            AsyncTask<Void, Void, Integer> connect = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    return cgbeConnect("https://se.enroll.service.example:8443/service-enabler/enrollment/" + suid);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // onPostExecute runs on the UI thread, so these fields change there, not on
                    // the thread that called this method.
                    cgbeConnectionStatus = (HttpURLConnection.HTTP_NO_CONTENT == result.intValue());
                    cgbeResult = result.intValue();
                    switch (result.intValue()) {
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        cgbeStatusStr = "true";
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        cgbeStatusStr = "false";
                        break;
                    default:
                        cgbeStatusStr = "unknown";
                    }

                    
                }
            };
            connect.execute();

            // This is set when the request starts, not when it completes. Until the result arrives
            // cgbeResult is still -1, so another call starts another request.
            cgbeChecked = true;
        }
        // Returns the value from the last completed request, not from the one just started.
        return cgbeConnectionStatus;
    }

    /**
     * Gets the device status as known by CGBE/Redswan
     * 
     * @return The device status, "unknown" if CGBE is not reached
     */
    public String getCGBEDeviceStatus() {
        return cgbeStatusStr;
    }

    /**
     * Checks whether the device is set up to connect to Redswan CGBE or not. It results in an
     * HTTP request. The return is an HTTP status. A status 204 means "No content", which is
     * interpreted as success
     * 
     * @return true if the device reaches Redswan CGBE, and false otherwise
     */
    public boolean hasRedswanConnectivity() {
        // no connectivity check without a suid
        if (suid == null) {
            return false;
        }

        /* retry only while HTTP status is neither 204 nor 404 and fewer than 10 attempts were made */
        if (((redswanChecked) && ((redswanResult == HttpURLConnection.HTTP_NO_CONTENT) || (redswanResult == HttpURLConnection.HTTP_NOT_FOUND)))
                || (redswanAttemptsCounter >= 10)) {
            return redswanConnectionStatus;
        }

        if (hasInternetConnectivity()) {
            redswanAttemptsCounter++;
            AsyncTask<Void, Void, Integer> connect = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // The same request as the CGBE check, sent to the second host.
                    return cgbeConnect("https://se.enroll-test.service.example:8443/service-enabler/enrollment/" + suid);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    redswanConnectionStatus = (HttpURLConnection.HTTP_NO_CONTENT == result.intValue());
                    redswanResult = result.intValue();
                    switch (result.intValue()) {
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        redswanStatusStr = "true";
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        redswanStatusStr = "false";
                        break;
                    default:
                        redswanStatusStr = "unknown";
                    }

                    // Unlike the CGBE callback, this one submits nextFT. When call() starts no
                    // Redswan request, call() submits it instead.
                    executorService.execute(nextFT);
                }
            };
            connect.execute();

            redswanChecked = true;
        }
        return redswanConnectionStatus;
    }

    /**
     * Gets the device status as known by CGBE/Redswan
     * 
     * @return The device status, "unknown" if Redswan CGBE is not reached
     */
    public String getRedswanDeviceStatus() {
        return redswanStatusStr;
    }

    /* (non-Javadoc)
     * @see com.talnobex.ota.checker.utils.CallableWithFutureTask#call()
     */
    @Override
    public Boolean call() throws Exception {

        // Because of short-circuiting, the Redswan check happens only when the CGBE check returns
        // false. Without a suid both checks return false and no request is started. The status
        // reflects cached results, not the requests started by this call.
        int redswanAttempts = redswanAttemptsCounter;
        boolean status = hasInternetConnectivity() && (hasCGBEConnectivity() || hasRedswanConnectivity());
        setResult(status);
        // A started Redswan request submits nextFT when it completes; without one it is submitted
        // here, so the chain goes on.
        if (redswanAttemptsCounter == redswanAttempts) {
            executorService.execute(nextFT);
        }
        return status;
    }
}
