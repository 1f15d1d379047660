/*
 * Fetches and unpacks a PlayReady web initiator from a URL. checkPath and downloadInitiator each
 * run an HttpTask off the main thread and turn its HttpTaskCallBack results into calls on the
 * single Callback set through setCallback, with errors sent to onError. parseInitiatorXml then
 * splits the downloaded XML into WRM header, license URL, custom data and content values, keyed by
 * the INITIATOR_KEY_* constants. Creating the singleton installs a TLS socket factory as the
 * process-wide default for HttpsURLConnection. Its trust manager forwards every check to the
 * platform's default X509 trust manager.
 */
package com.google.android.exoplayer.demo;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WebIniHelper {

    public static final String TAG = "WebIniHelper";

    /**
     * Content types that checkPath accepts as an initiator. They are compared exactly, after
     * HttpTask has stripped any parameters such as a charset.
     */
    public static final String WEBINI_HEADER1 = "application/vnd.ms-playready.initiator+xml";
    public static final String WEBINI_HEADER2 = "application/xml";

    /**
     * Selects what HttpTask.doInBackground reads from the response. HTTP_ACTION_TYPE_BASE matches
     * no case there, so a task built with it returns null.
     */
    public static final int HTTP_ACTION_TYPE_BASE = 0;
    public static final int HTTP_ACTION_TYPE_GET_MIME = 1;
    public static final int HTTP_ACTION_TYPE_DOWNLOAD_INITIATOR = 2;

    /**
     * Keys of the map returned by parseInitiatorXml. All four are always put, but the custom data
     * and content values may be null.
     */
    public static final String INITIATOR_KEY_WRM_HEADER = "wrmHeader";
    public static final String INITIATOR_KEY_LA_URL = "laUrl";
    public static final String INITIATOR_KEY_CUSTOM_DATA = "customData";
    public static final String INITIATOR_KEY_CONTENT = "content";

    /**
     * Created lazily by getInstance. The Callback it holds is shared by every request made through
     * it, so setting a new one redirects the results of requests still running.
     */
    private static WebIniHelper webIniHelperInstance;
    private Callback callback;

    /**
     * Field initializers run before the constructor body, so this array is ready when the
     * constructor passes it to SSLContext.init.
     */
    private TrustManager[] trustManagers = new WebIniTrustManager[] {
            new WebIniTrustManager()
    };

    /**
     * Wraps the platform's default X509 trust manager so that every check goes through it. If none
     * could be found, both check methods reject every chain and getAcceptedIssuers returns an
     * empty array.
     */
    public class WebIniTrustManager implements X509TrustManager {

        // Platform trust manager that performs the actual certificate checks
        private X509TrustManager defaultTrustManager;

        public WebIniTrustManager() {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                factory.init((KeyStore) null);
                // Keeps only the first X509TrustManager. If the factory gives none or throws,
                // defaultTrustManager stays null.
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) manager;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default trust manager available.");
            }
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
                                       String authType) throws CertificateException {
            if (defaultTrustManager == null) {
                throw new CertificateException("No default trust manager available.");
            }
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            if (defaultTrustManager == null) {
                return new X509Certificate[0];
            }
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * A null key manager and a null SecureRandom let SSLContext use its defaults, so only the
     * trust managers are supplied. Any failure is printed and left, and then the previous default
     * socket factory stays in place.
     */
    private WebIniHelper() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the instance on the first call, which also installs the default TLS socket factory,
     * and returns that same instance afterwards.
     */
    public static WebIniHelper getInstance() {
        if (webIniHelperInstance == null) {
            webIniHelperInstance = new WebIniHelper();
        }
        return webIniHelperInstance;
    }

    public void checkPath(Uri uri) {
        // A null or empty uri is reported as an IllegalArgumentException. With no callback set,
        // the request is dropped silently.
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            if (null != callback) {
                callback.onError(new IllegalArgumentException("Param uri is empty."));
            }
            return;
        }
        URL url = null;
        try {
            url = new URL(uri.toString());
            // The task runs asynchronously, so its result reaches the anonymous callback below
            // after this method has returned.
            HttpTask getMimeTask = new HttpTask(HTTP_ACTION_TYPE_GET_MIME);
            getMimeTask.setHttpTaskCallBack(new HttpTaskCallBack() {
                @Override
                public void onSuccess(String result) {
                    if (null != callback) {
                        // A null result, which HttpTask also delivers after a failed request,
                        // reports false. For example, a Content-Type of application/xml;
                        // charset=UTF-8 arrives as application/xml and reports true.
                        if (!TextUtils.isEmpty(result)
                                && (result.equals(WEBINI_HEADER1) || result.equals(WEBINI_HEADER2))) {
                            callback.onPathCheckDone(true);
                        } else {
                            callback.onPathCheckDone(false);
                        }
                    }
                }

                @Override
                public void onFail(Exception e) {
                    if (null != callback) {
                        callback.onError(e);
                    }
                }
            });
            getMimeTask.execute(url);
        } catch (MalformedURLException e) {
            if (null != callback) {
                callback.onError(e);
            }
        }
    }

    /**
     * Follows the same flow as checkPath, but the task downloads the body and passes it on
     * unparsed, so parseInitiatorXml must be called on it separately.
     */
    public void downloadInitiator(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            if (null != callback) {
                callback.onError(new IllegalArgumentException("Param uri is empty."));
            }
            return;
        }
        URL url = null;
        try {
            url = new URL(uri.toString());
            HttpTask downloadInitiatorTask = new HttpTask(HTTP_ACTION_TYPE_DOWNLOAD_INITIATOR);
            downloadInitiatorTask.setHttpTaskCallBack(new HttpTaskCallBack() {
                @Override
                public void onSuccess(String result) {
                    if (null != callback) {
                        // result can be null when the request failed, and in that case onError has
                        // already reported the failure.
                        callback.onInitiatorDownloaded(result);
                    }
                }

                @Override
                public void onFail(Exception e) {
                    if (null != callback) {
                        callback.onError(e);
                    }
                }
            });
            downloadInitiatorTask.execute(url);
        } catch (MalformedURLException e) {
            if (null != callback) {
                callback.onError(e);
            }
        }
    }

    /**
     * Initiator downloaded from url should be parsed to WRMHeader, LaUrl, customData, content 4 values
     * @param initiatorXml initiator content
     */
    public Map<String, String> parseInitiatorXml(String initiatorXml) {
        // Null or empty input gives null without calling onError. Any other failure, including
        // missing tags, goes to onError and also returns null.
        if (TextUtils.isEmpty(initiatorXml)) {
            return null;
        }
        try {
            // parse WRMHeader & LaUrl from initiatorXml
            Map<String, String> resultMap = new HashMap<String, String>();
            // The WRM header is cut from the raw string, not from the DOM, so its markup stays
            // intact. It spans from the start of the first <WRMHEADER through the end of the first
            // </WRMHEADER>.
            int drmHeaderStartIndex = initiatorXml.indexOf("<WRMHEADER", 0);
            // If the closing tag is missing, indexOf gives -1 and the end index becomes -1 + 12 =
            // 11. The substring then throws whenever the opening tag starts after index 11, and
            // the catch below reports the failure.
            int drmHeaderEndIndex = initiatorXml.indexOf("</WRMHEADER>", 0) + "</WRMHEADER>".length();
            // WRMHeader
            String wrmHeader = initiatorXml.substring(drmHeaderStartIndex, drmHeaderEndIndex);
            // The start index points just past <LA_URL>, so the tags are left out. For example,
            // <LA_URL>abc</LA_URL> at index 0 gives start 8, end 11 and the value abc.
            int laUrlStartIndex = initiatorXml.indexOf("<LA_URL>", 0) + "<LA_URL>".length();
            int laUrlEndIndex = initiatorXml.indexOf("</LA_URL>", 0);
            // laUrl
            String laUrl = initiatorXml.substring(laUrlStartIndex, laUrlEndIndex);
            // The substring bypasses the XML parser, so the escaped ampersand must be undone by
            // hand, e.g. "a?x=1&amp;y=2" becomes "a?x=1&y=2".
            laUrl = laUrl.replaceAll("&amp;", "&");

            // parse customData & content from initiatorXml
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // never resolve external entities of the downloaded document
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // The whole string is parsed again as XML, so input that the substring steps accepted
            // can still fail here and go to onError.
            Document dom = db.parse(new InputSource(new StringReader(initiatorXml)));
            // Only the first CustomData and Content elements are used, and only the value of their
            // first child. A missing or empty element gives null.
            Node customDataNode = dom.getElementsByTagName("CustomData").item(0);
            Node contentNode = dom.getElementsByTagName("Content").item(0);
            // customData
            String customData = customDataNode == null || !customDataNode.hasChildNodes() ? null : customDataNode.getFirstChild().getNodeValue();
            // content
            String content = contentNode == null || !contentNode.hasChildNodes() ? null : contentNode.getFirstChild().getNodeValue();
            // wrmHeader and laUrl cannot be null at this point, but customData and content may be.
            resultMap.put(INITIATOR_KEY_WRM_HEADER, wrmHeader);
            resultMap.put(INITIATOR_KEY_LA_URL, laUrl);
            resultMap.put(INITIATOR_KEY_CUSTOM_DATA, customData);
            resultMap.put(INITIATOR_KEY_CONTENT, content);
            Log.d(TAG, "parseInitiatorXml : wrmHeader=" + wrmHeader + ";  laUrl=" + laUrl + ";  customData=" + customData + ";  Content=" + content);
            return resultMap;
        } catch (Exception e) {
            if (null != callback) {
                callback.onError(e);
            }
            return null;
        }
    }

    /**
     * Runs one HTTP GET on a background thread for its action type. Errors are sent through
     * publishProgress so that onFail runs on the main thread. The task still returns null
     * afterwards, so onSuccess(null) then follows from onPostExecute.
     */
    private class HttpTask extends AsyncTask<URL, Exception, String> {
        private int actionType;
        private HttpTaskCallBack httpTaskCallBack;

        public HttpTask(int actionType) {
            this.actionType = actionType;
        }

        public void setHttpTaskCallBack(HttpTaskCallBack httpTaskCallBack) {
            this.httpTaskCallBack = httpTaskCallBack;
        }

        @Override
        protected String doInBackground(URL... params) {
            Log.d(TAG, "doInBackground start");
            // Only the first URL is used. A missing URL ends the task with a null result and no
            // onFail.
            if (null == params || params.length <= 0 || null == params[0]) {
                return null;
            }
            URL url = params[0];
            HttpURLConnection urlConnection = null;

            try {
                // Both branches open the same connection. The https cast only checks the
                // connection's type, and that connection uses the default socket factory installed
                // by the constructor.
                if (url.getProtocol().toLowerCase().equals("https")) {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                if (null == urlConnection) {
                    return null;
                }
                // Connecting and reading each time out after 30000 ms, which is 30 seconds. A
                // timeout surfaces as an IOException in the catch below.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.connect();

                // TODO: Add support for responses other than 200.
                Log.d(TAG, "responseCode=" + urlConnection.getResponseCode());
                // Any status other than 200, including other 2xx codes, is published as a failure
                // before the task returns null.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (null != this.httpTaskCallBack) {
                        publishProgress(new Exception("Http request failed with response code "
                                + urlConnection.getResponseCode()));
                    }
                    return null;
                }

                switch (actionType) {
                    case HTTP_ACTION_TYPE_GET_MIME:
                        String contentType = urlConnection.getContentType();
                        if (!TextUtils.isEmpty(contentType)) {
                            // Drops the parameters after the first semicolon, so application/xml;
                            // charset=utf-8 becomes application/xml. An empty header falls through
                            // to the final return null.
                            return contentType.split(";")[0].trim();
                        }
                        break;
                    case HTTP_ACTION_TYPE_DOWNLOAD_INITIATOR:
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(urlConnection.getInputStream()));
						StringBuilder builder = new StringBuilder();
						String line; 
						// readLine strips line terminators and the lines are joined without a
						// separator, so a body spread over several lines comes back as one line.
						while ((line = bufferedReader.readLine()) != null) {  
							builder.append(line);
						}
						return builder.toString();

                    default:
                        return null;
                }

            } catch (IOException e) {
                if (null != this.httpTaskCallBack) {
                    publishProgress(e);
                }
            } finally {
                // Runs on every path, including the early returns inside the try.
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Exception... values) {
            if (null != this.httpTaskCallBack) {
                this.httpTaskCallBack.onFail(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "onPostExecute: result=" + result);
            if (null != this.httpTaskCallBack) {
                this.httpTaskCallBack.onSuccess(result);
            }
        }
    }

    /**
     * Internal bridge from HttpTask to the public Callback. Each request wires up its own
     * anonymous implementation.
     */
    private interface HttpTaskCallBack {
        void onSuccess(String result);

        void onFail(Exception e);
    }

    /**
     * Receives the results of checkPath and downloadInitiator on the main thread. onError coming
     * from parseInitiatorXml instead runs synchronously on the caller's thread.
     */
    public interface Callback {
        void onPathCheckDone(boolean isValid);

        void onInitiatorDownloaded(String initiatorXml);

        void onError(Exception e);
    }

    /**
     * Replaces the single shared listener. Passing null drops the results of pending requests.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
