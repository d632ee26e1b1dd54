/*
 * Wraps the app's calls to its back-end services as static methods that each build a request, send
 * it and turn the reply into a model object or a fallback value. Most calls are SOAP operations
 * sent with ksoap2 to an ASMX endpoint chosen by GetUrlToConnect; their replies are JSON strings
 * that Gson parses. GetServerConfig and ChangePassword are JSON POSTs sent asynchronously with
 * OkHttp and answer through listener callbacks. sendELDDataFile posts a hand-built SOAP 1.2
 * message straight to the FMCSA submission service. ExecuteJSON and updateFailTransferService
 * share the static retry counters in TransferService.
 */
package webServices;

import androidx.annotation.NonNull;

import apollo.hos.eld.EldDataManager;

import bussinessLogic.EventBL;
import bussinessLogic.ExecuteJsonResponse;

import com.google.gson.Gson;

import interfaces.IDelegateChangePassword;
import interfaces.IDelegateDocument;
import interfaces.IDelegateFuelReceipt;
import interfaces.IDelegateGetServerConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import modelClasses.Driver;
import modelClasses.ELDInformation;
import modelClasses.ReportService;
import modelClasses.Transfer;
import modelClasses.document.Document;
import modelClasses.dvir.UploadDVIRReportRequest;
import modelClasses.fmcsa.FMCSAResponse;
import modelClasses.fuelReceipt.FuelReceipt;
import modelClasses.requests.AppLoginRequest;
import modelClasses.requests.ChangePasswordRequest;
import modelClasses.requests.DVIRReportsRequest;
import modelClasses.requests.DocumentActionRequest;
import modelClasses.requests.DocumentRequest;
import modelClasses.requests.ExportELDCanadaRequest;
import modelClasses.requests.FilesRequest;
import modelClasses.requests.FuelReceiptActionRequest;
import modelClasses.requests.FuelReceiptRequest;
import modelClasses.responses.ActionResponse;
import modelClasses.responses.ChangePasswordResponse;
import modelClasses.responses.DriverResponse;
import modelClasses.responses.EventsResponse;
import modelClasses.responses.LoginDataResponse;
import modelClasses.responses.LoginResponse;
import modelClasses.responses.LoginServerConfigResponse;
import modelClasses.responses.LoginSupportResponse;
import modelClasses.responses.ReportsActionResponse;
import modelClasses.responses.UploadDocumentResponse;
import modelClasses.responses.UploadFuelReceiptResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import receivers.HosLinkUpdateReceiver;

import services.TransferService;

import utils.Core;
import utils.MyApplication;
import utils.MySingleton;
import utils.Utils;

public class WebServiceControl {
    /**
     * Prefix for the crash reports sent from this class, followed by the method name; for example
     * TAG + ".Logout: " gives "WebServiceControl.Logout: ".
     */
    private static final String TAG = WebServiceControl.class.getSimpleName();
    /**
     * Timeout in milliseconds handed to every HttpTransportSE built here, so a SOAP call blocks
     * for at most 120 seconds. The OkHttp clients in GetServerConfig and ChangePassword use their
     * own literal 120000 values, so changing this constant does not affect them.
     */
    private static final int WS_TIMEOUT = 120000;
    /**
     * NAMESPACE & XML Tag
     **/
    private static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Passed to setXmlVersionTag, so ksoap2 writes this text ahead of the envelope in the calls
     * that set it. The document, fuel receipt, DVIR upload, e-mail and Canada export calls do not
     * set it.
     */
    private static final String XML_VERSION_TAG = "<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->";
    /**
     * HOSWebService.asmx
     **/
    private static final String SOAP_SERVICE_LOGIN = "LogInMOA2";
    /**
     * Each operation name here is used twice: as the name of the SoapObject that becomes the body
     * element, and appended to NAMESPACE as the SOAPAction passed to call(). Both must match the
     * server's operation exactly, so a rename has to change only the string and never the pairing.
     */
    private static final String SOAP_SERVICE_LOGIN_DVIR = "LogInForDVIRMOA";
    private static final String SOAP_SERVICE_EXECUTE_JSON = "ExecuteJson";
    private static final String SOAP_SERVICE_LOGOUT = "Logout";
    private static final String SOAP_SERVICE_LOGIN_SUPPORT = "LogInForAppSupportUser";

    private static final String SOAP_SERVICE_IS_NEW_VERSION_AVAILABLE = "IsNewVersionAvailable";
    private static final String SOAP_SERVICE_SEND_EMAIL = "SendEmail";
    private static final String SOAP_SERVICE_SEND_DATA_FILE = "Submit";
    private static final String SOAP_SERVICE_SEND_ELD_EXPORT_EMAIL_TO_CANADA = "SendEldExportEmailToCanadaNew";

    private static final String SOAP_DVIR_REPORT_WITH_DEFECTS = "UploadDVIRReportWithDefects3";
    private static final String SOAP_SERVICE_UPLOAD_FULL_FILE = "UploadFullDVIRReport2";
    private static final String SOAP_SERVICE_DOWNLOAD_PDF_FILE = "DownloadDVIRReportFileUrl";
    private static final String SOAP_SERVICE_GET_DATA_BY_HOS_DRIVER = "GetDataByHOSDriver";

    private static final String SOAP_SERVICE_GET_EVENTS_BY_ELD = "GetEventsByELD";

    private static final String SOAP_SERVICE_UPLOAD_DRIVER_DOC = "UploadDriverDoc";
    private static final String SOAP_SERVICE_DELETE_DOC = "DeleteDriverDoc";
    private static final String SOAP_SERVICE_DOWNLOAD_DOCUMENT_FILE_URL = "GetDriverDocFileUrl";

    private static final String SOAP_SERVICE_UPLOAD_FUEL_RECEIPT = "UploadDriverFuelReceipt";
    private static final String SOAP_SERVICE_DELETE_FUEL_RECEIPT = "DeleteDriverFuelReceipt";
    private static final String SOAP_SERVICE_DOWNLOAD_FUEL_RECEIPT_FILE_URL = "GetHOSFuelReceiptFileUrl";
    private static final String SOAP_SERVICE_GET_REPORTS = "GetLastDVIRReportByTractor";

    /**
     * Web Services - Config Server
     * **/
    public static final String HOS_WEB_SERVICE = "HOSWebService.asmx";
    /**
     * Relative path with no leading slash, appended directly to GetHOSServicesURL() by
     * GetUrlToConnect. The joined URL is well formed only if that base ends with a slash.
     */
    public static final String HOSExternal_WEB_SERVICE = "HOSExternal/HOSWebService.asmx";

    /**
     * REST path used by GetServerConfig only in the QA and DEV environments; it starts with a
     * slash because it is appended to GetServerURL().
     */
    private static final String WEB_SERVICE_BACKBONE_GET_SERVER_CONFIG = "/Backbone/ELDServerConfiguration/GetELDServerConfiguration2";
    private static final String WEB_SERVICE_GET_SERVER_CONFIG = "/ELDServerConfiguration/GetELDServerConfiguration2";

    /**
     * Appended to GetServerURL() by ChangePassword in every environment, with no Backbone variant.
     */
    private static final String WEB_SERVICE_CHANGE_PASSWORD = "/HOSDriver/ChangePassword";

    /**
     * Chooses the SOAP endpoint path for GetUrlToConnect: true in the DEV or QA environment, or
     * when the Utils configuration check returns true. In any other case the plain HOS_WEB_SERVICE
     * path is used.
     */
    public static boolean ShouldUseSubdomain() {
        return URLConnections.connectTo.equals(ConnectionConst.Environment.ENV_DESC_DEV) ||
                URLConnections.connectTo.equals(ConnectionConst.Environment.ENV_DESC_QA) ||
                Utils.isCloudHawkConfig();
    }

    //region Login, GetServerConfig

    public static void GetServerConfig(AppLoginRequest request, final IDelegateGetServerConfig listener) {
        // Runs asynchronously. The method returns as soon as the request is queued, and the
        // outcome arrives later through onGetServerConfigSuccess or onGetServerConfigFailure. When
        // the device is offline, or building the request throws, the failure callback runs at once
        // on the caller's thread instead.
        try {
            if (Utils.IsOnline()) {
                // A new client is built for every call. retryOnConnectionFailure lets OkHttp retry
                // a failed connection attempt on its own before onFailure is reported.
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                        .retryOnConnectionFailure(true)
                        .connectTimeout(120000, TimeUnit.MILLISECONDS)
                        .readTimeout(120000, TimeUnit.MILLISECONDS)
                        .writeTimeout(120000, TimeUnit.MILLISECONDS)
                        .build();

                MediaType mediaType = MediaType.parse("application/json");

                // The body is a flat JSON object with the keys Username, Password, Language and
                // AppVersion, each filled from the request getter of the same meaning.
                JSONObject json = new JSONObject();
                json.put("Username", request.getHOSUserName());
                json.put("Password", request.getPassword());
                json.put("Language", request.getLanguage());
                json.put("AppVersion", request.getAppVersion());

                RequestBody body = RequestBody.create(mediaType, json.toString());
                String serverUrl = URLConnections.GetServerURL();
                String fullUrl;
                // Only QA and DEV switch to the Backbone path. The extra configuration case that
                // ShouldUseSubdomain also accepts does not apply here, so that case gets the plain
                // path.
                if (URLConnections.connectTo.equals(ConnectionConst.Environment.ENV_DESC_QA) || URLConnections.connectTo.equals(ConnectionConst.Environment.ENV_DESC_DEV)) {
                    fullUrl = serverUrl + WEB_SERVICE_BACKBONE_GET_SERVER_CONFIG;
                } else {
                    fullUrl = serverUrl + WEB_SERVICE_GET_SERVER_CONFIG;
                }

                Request requestObject = new Request.Builder()
                        .url(fullUrl)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Charset", StandardCharsets.UTF_8.name())
                        .build();

                // OkHttp runs these callback methods on its own worker thread, not on the thread
                // that called GetServerConfig. A listener that updates the UI must switch threads
                // itself.
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        listener.onGetServerConfigFailure(e);
                    }

                    @Override
                    public void onResponse(Call call, @NonNull Response response) {
                        try {
                            if (response.body() != null) {
                                String jsonData = response.body().string();
                                Gson gson = new Gson();
                                // The HTTP status code is not checked: any body is handed to Gson.
                                // Only a parse error or a thrown exception leads to
                                // onGetServerConfigFailure, so the listener must inspect the
                                // parsed object to tell a rejected login from an accepted one.
                                LoginServerConfigResponse res = gson.fromJson(jsonData, LoginServerConfigResponse.class);

                                listener.onGetServerConfigSuccess(res);
                            }
                        } catch (Exception ex) {
                            Utils.SendErrorToFirebaseCrashlytics(TAG + ".GetServerConfig.onResponse: ", ex.getMessage());
                            listener.onGetServerConfigFailure(ex);
                        }
                    }
                };

                // enqueue returns immediately, and the callback above fires once the call
                // completes or fails.
                okHttpClient.newCall(requestObject).enqueue(callback);
            } else {
                // Offline, no request is made; the failure carries the text from
                // HosLinkUpdateReceiver.ValidateMessage() inside an IOException.
                listener.onGetServerConfigFailure(new IOException(HosLinkUpdateReceiver.ValidateMessage()));
            }
        } catch (Exception e) {
            // Reached only for exceptions thrown while building or queueing the request; errors
            // after enqueue arrive through the callback instead.
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".GetServerConfig: ", e.getMessage());

            listener.onGetServerConfigFailure(e);
        }
    }

    /**
     * Joins the HOS services base URL with one of the two relative paths. For example, with
     * ShouldUseSubdomain true the result ends in HOSExternal/HOSWebService.asmx, otherwise in
     * HOSWebService.asmx.
     */
    public static String GetUrlToConnect() {
        String urlToConnect;

        String url = URLConnections.GetHOSServicesURL();
        if (ShouldUseSubdomain()) {
            urlToConnect = url + HOSExternal_WEB_SERVICE;
        }
        else {
            urlToConnect = url + HOS_WEB_SERVICE;
        }

        return urlToConnect;
    }

    /**
     * Synchronous SOAP login. HttpTransportSE.call blocks until the reply arrives or WS_TIMEOUT
     * passes, so this must run off Android's main thread, where network I/O is refused. The result
     * always comes back as a LoginResponse: the parsed server reply, or a new object with code 0
     * and a message when the device is offline or anything fails.
     */
    public static LoginResponse LogInCanada(AppLoginRequest request) {
        LoginResponse res = new LoginResponse();
        Gson gson = new Gson();
        try {
            if (Utils.IsOnline()) {
                // ksoap2 writes the properties in the order they are added. The names are XML
                // element names, which are case-sensitive, so each must match the server's
                // parameter exactly.
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_LOGIN);
                SoapObject.addProperty("HOSUserName", request.getHOSUserName());
                SoapObject.addProperty("Password", request.getPassword());
                SoapObject.addProperty("MobileId", request.getMobileId());
                SoapObject.addProperty("AndroidSDKVersion", request.getAndroidSDKVersion());
                SoapObject.addProperty("HOSHomeBaseId", request.getHOSHomeBaseId());
                SoapObject.addProperty("DeviceToken", request.getDeviceToken());
                SoapObject.addProperty("FirebaseSenderId", request.getFirebaseSenderId());
                SoapObject.addProperty("HOSHomeBaseIdAsset", request.getHOSHomeBaseIdAsset());
                SoapObject.addProperty("LastModifiedAssetTimestamp", request.getLastModifiedAssetTimestamp());
                SoapObject.addProperty("PackageName",request.getPackageName());
                SoapObject.addProperty("AppVersion", request.getAppVersion());
                SoapObject.addProperty("Language", request.getLanguage());
                SoapObject.addProperty("HOSAccountId", request.getHOSAccountId());

                // Standard setup repeated by every ksoap2 call in this class. dotNet makes ksoap2
                // qualify the parameters the way .NET services expect, implicitTypes leaves out
                // xsi:type attributes, and setAddAdornments(false) leaves out the id and root
                // attributes ksoap2 would otherwise add.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                // With debug set, ksoap2 keeps the raw request and response text on the transport
                // object after the call.
                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                // The SOAPAction is NAMESPACE followed by the operation name; the reply is placed
                // into the envelope.
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_LOGIN, envelope);
                // The operation answers with a single string holding JSON, so toString() on the
                // response yields the JSON text. A missing response throws here and ends in the
                // catch below with code 0.
                res = gson.fromJson(envelope.getResponse().toString(), LoginResponse.class);
            } else {
                // Code 0 together with a message marks the offline case, in the same shape the
                // catch uses, so callers handle both alike.
                res.setMessage(HosLinkUpdateReceiver.ValidateMessage());
                res.setCode(0);
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".LogInCanada: ", e.getMessage());
            // The server's or library's error text is replaced by a fixed message. The original
            // text reaches only the crash report.
            res.setMessage("Please, try it again");
            res.setCode(0);
        }
        return res;
    }

    /**
     * Same flow and result rules as LogInCanada, but calls the DVIR login operation and does not
     * send HOSAccountId.
     */
    public static LoginResponse LogInDVIR(AppLoginRequest objLogin) {
        LoginResponse res = new LoginResponse();
        Gson gson = new Gson();
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_LOGIN_DVIR);
                SoapObject.addProperty("HOSUserName", objLogin.getHOSUserName());
                SoapObject.addProperty("Password", objLogin.getPassword());
                SoapObject.addProperty("MobileId", objLogin.getMobileId());
                SoapObject.addProperty("AndroidSDKVersion", objLogin.getAndroidSDKVersion());
                SoapObject.addProperty("HOSHomeBaseId", objLogin.getHOSHomeBaseId());
                SoapObject.addProperty("DeviceToken", objLogin.getDeviceToken());
                SoapObject.addProperty("FirebaseSenderId", objLogin.getFirebaseSenderId());
                SoapObject.addProperty("HOSHomeBaseIdAsset",objLogin.getHOSHomeBaseIdAsset());
                SoapObject.addProperty("LastModifiedAssetTimestamp",objLogin.getLastModifiedAssetTimestamp());
                SoapObject.addProperty("PackageName",objLogin.getPackageName());
                SoapObject.addProperty("AppVersion",objLogin.getAppVersion());
                SoapObject.addProperty("Language",objLogin.getLanguage());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_LOGIN_DVIR, envelope);

                res = gson.fromJson(envelope.getResponse().toString(), LoginResponse.class);
            } else {
                res.setMessage(HosLinkUpdateReceiver.ValidateMessage());
                res.setCode(0);
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".Authenticate: ", e.getMessage());
            res.setMessage("Please, try it again");
            res.setCode(0);
        }
        return res;
    }

    /**
     * Fire-and-forget. The reply is never read, nothing is returned, an offline device skips the
     * call silently, and errors are only reported to the crash log. Callers cannot tell whether
     * the server recorded the logout.
     */
    public static void Logout(int hosDriverId, String mobileid) {
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_LOGOUT);
                SoapObject.addProperty("HOSDriverId", hosDriverId);
                SoapObject.addProperty("MobileId", mobileid);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_LOGOUT, envelope);
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".Logout: ", e.getMessage());
        }
    }

    //endregion

    //region Driver Login Support

    public static LoginSupportResponse LogInForAppSupportUser(AppLoginRequest objLogin) {
        // Logs in an app-support user through the same synchronous SOAP pattern. Unlike the driver
        // logins, neither the offline branch nor the catch sets a code, so the returned object
        // differs from a fresh one only in its message.
        LoginSupportResponse res = new LoginSupportResponse();
        Gson gson = new Gson();
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_LOGIN_SUPPORT);
                // The request object's driver username and password fields are sent under the
                // support parameter names SupportUserName and SupportPassword.
                SoapObject.addProperty("SupportUserName", objLogin.getHOSUserName());
                SoapObject.addProperty("SupportPassword", objLogin.getPassword());
                SoapObject.addProperty("Language", objLogin.getLanguage());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(), WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_LOGIN_SUPPORT, envelope);

                res = gson.fromJson(envelope.getResponse().toString(), LoginSupportResponse.class);
            } else {
                res.setMessage(HosLinkUpdateReceiver.ValidateMessage());
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".LogInForAppSupportUser: ", e.getMessage());
            res.setMessage("Please, try it again");
        }
        return res;
    }

    //endregion

    @Deprecated
    public static int isNewVersionAvailable() {
        // Sends the installed version code, package name and mobile id, then reads
        // versionControlCode from the JSON reply.
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(
                        NAMESPACE, SOAP_SERVICE_IS_NEW_VERSION_AVAILABLE);
                SoapObject.addProperty("AppVersion", Utils.GetVersionCode());
                SoapObject.addProperty("PackageName", MyApplication.GetAppContext().getPackageName());
                SoapObject.addProperty("MobileId", MySingleton.getInstance().getMobileId());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(
                        NAMESPACE + SOAP_SERVICE_IS_NEW_VERSION_AVAILABLE, envelope);
                JSONObject json = new JSONObject(envelope.getResponse().toString());
                // A reply without versionControlCode falls through to the final return, giving 0.
                if (json.has("versionControlCode"))
                    return json.getInt("versionControlCode");
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".isNewVersionAvailable: ", e.getMessage());
        }
        // Offline, a failed call and a reply without the key all return 0, so 0 cannot be told
        // apart from a server value of 0.
        return 0;
    }

    /**
     * Sends an e-mail request with an optional attachment. It returns the integer result field of
     * the JSON reply, or 0 when offline or on any exception; exceptions here are dropped without a
     * crash report.
     */
    public static int SendEmail(
            int hosClientId, int hosDriverId, String subject, String body,
            String destination, byte[] file, String fileName) {
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_SEND_EMAIL);
                SoapObject.addProperty("HOSClientId", hosClientId);
                SoapObject.addProperty("HOSDriverId", hosDriverId);
                SoapObject.addProperty("Subject", subject);
                SoapObject.addProperty("Body", body);
                SoapObject.addProperty("Destinations", destination);
                SoapObject.addProperty("File", file);
                SoapObject.addProperty("FileName", fileName);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Registering MarshalBase64 lets ksoap2 serialize the byte[] File property as
                // base64 text, since the library has no default mapping for byte arrays. It must
                // happen before call().
                new MarshalBase64().register(envelope);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_SEND_EMAIL, envelope);
                // A reply without a result field makes getInt throw, which also ends in the 0
                // return.
                return new JSONObject(envelope.getResponse().toString()).getInt("result");
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Two steps: the SOAP operation returns a download URL for the named PDF, then
     * GetDataFileFromUrl fetches the bytes, which are written to the HOS storage folder. It
     * returns true only after the file is written; offline, an empty URL, a failed download or any
     * exception gives false.
     */
    public static Boolean DownloadPDFFileUrl(int hosDriverId, String pdfFileName) {
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_DOWNLOAD_PDF_FILE);

                SoapObject.addProperty("HOSDriverId", hosDriverId);
                SoapObject.addProperty("PDFFileName", pdfFileName);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_DOWNLOAD_PDF_FILE, envelope);

                // The response is cast to SoapPrimitive; a reply of any other shape throws
                // ClassCastException and the method returns false.
                SoapPrimitive resultRequestSOAP = (SoapPrimitive) envelope.getResponse();
                if (resultRequestSOAP != null && resultRequestSOAP.toString().length() > 0) {
                    // The download runs synchronously on the calling thread, after the SOAP call,
                    // so the wait can be the sum of both requests.
                    byte[] fileBytes = GetDataFileFromUrl(resultRequestSOAP.toString());
                    if (fileBytes != null) {
                        File hosFolder = new File(Core.getStoragePathHosFolder());

                        // have the object build the directory structure, if needed.
                        if (!hosFolder.exists()) {
                            if (!hosFolder.mkdirs()) {
                                throw new java.lang.Exception("Unable to create directory");
                            }
                        }

                        // The file takes the name passed in. FileOutputStream truncates an
                        // existing file of that name, so an earlier download is overwritten, and
                        // try-with-resources closes the stream even when write throws.
                        File file = new File(hosFolder, pdfFileName);
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            outputStream.write(fileBytes);
                        }

                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".DownloadPDFFile: ", e.getMessage());
            return false;
        }
        return false;
    }

    //region Transfer Engine

    public static ExecuteJsonResponse ExecuteJSON(Transfer transfer) {
        // The driver is looked up before the try block so that both catch branches can pass it to
        // updateFailTransferService. It may be null, which that method treats as a non-exempt
        // driver.
        Driver activeDriver = MySingleton.getInstance()
                .getDriverByHosDriverId(transfer.getHosDriverId());
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_EXECUTE_JSON);
                // Sends one queued Transfer: its JSON payload plus driver id, mobile id, version,
                // motive and timestamp, with the app's package name added.
                SoapObject.addProperty("DataJson", transfer.getData());
                SoapObject.addProperty("HOSDriverId", transfer.getHosDriverId());
                SoapObject.addProperty("MobileId", transfer.getMobileId());
                SoapObject.addProperty("Version", transfer.getVersion());
                SoapObject.addProperty("Motive", transfer.getMotive());
                SoapObject.addProperty("Timestamp", transfer.getTimestamp());
                SoapObject.addProperty("PackageName",MyApplication.GetAppContext().getPackageName());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(), WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_EXECUTE_JSON, envelope);

                Gson gson = new Gson();
                ExecuteJsonResponse res = gson.fromJson(envelope.getResponse().toString(), ExecuteJsonResponse.class);

                // A parsed reply counts as success and resets the shared TransferService state:
                // countTransferFail goes back to -1 (not counting) and transferServiceTime to 0.
                // This happens whatever the reply contains.
                TransferService.countTransferFail = -1;
                TransferService.transferServiceTime = 0;
                return res;
            }
        } catch (SocketTimeoutException socket) {
            updateFailTransferService(activeDriver, transfer);
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".ExecuteJSON2: Error ", socket.getMessage() + " Data: " + transfer.getData());
        } catch (Exception e) {
            updateFailTransferService(activeDriver, transfer);
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".ExecuteJSON2: Error2 ", e.getMessage() + " Data: " + transfer.getData());
        }
        // Offline also returns null, but skips updateFailTransferService, so time spent without a
        // network is not counted toward the failure limit.
        return null;
    }

    /**
     * Counts consecutive transfer failures in TransferService.countTransferFail. Starting from -1,
     * the first failure sets it to 12 and decrements it to 11, each later failure decrements it by
     * one, and the twelfth failure in a row brings it to 0. That triggers
     * EventBL.checkDataTransferDiagnostic with the current epoch seconds and true, and resets the
     * counter to -1. A success in ExecuteJSON in between also resets it to -1, so the count starts
     * over.
     */
    public static void updateFailTransferService(Driver activeDriver, Transfer transfer) {
        try {
            // update is false only when a driver is known and its exemption value is non-zero. A
            // null driver or a zero exemption both count the failure.
            boolean update = !(activeDriver != null && activeDriver.getExemption() != 0);
            if (update) {
                // Set on every counted failure; ExecuteJSON sets it back to 0 on success.
                TransferService.transferServiceTime = 5;

                // -1 means no failures are being counted, so this branch starts a new run at 12
                // and counts this failure at once.
                if (TransferService.countTransferFail == -1) {
                    TransferService.countTransferFail = 12;
                    TransferService.countTransferFail--;
                }
                else if (TransferService.countTransferFail < 12) {
                    TransferService.countTransferFail--;
                }

                // Reaching 0 ends the run: the diagnostic check is called once and the counter
                // returns to -1, so the next failure starts a fresh run of 12.
                if (TransferService.countTransferFail == 0) {
                    EventBL.checkDataTransferDiagnostic(System.currentTimeMillis() / 1000L, true);
                    TransferService.countTransferFail = -1;
                }
            } else {
                // For an exempt driver any count in progress is dropped, so exempt drivers never
                // reach the diagnostic check, and transferServiceTime is left as it was.
                TransferService.countTransferFail = -1;
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".updateFailTransferService : Error2 ", e.getMessage());
        }
    }

    //region Upload/Download, Comment/Uncomment Services

    public static EventsResponse GetEventsByELD(String mobileid) {
        // Requests the events stored for this mobile id and returns the parsed EventsResponse, or
        // null when offline or on any error, including a missing reply.
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_GET_EVENTS_BY_ELD);
                SoapObject.addProperty("MobileId", mobileid);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_GET_EVENTS_BY_ELD, envelope);

                Gson gson = new Gson();
                return gson.fromJson(envelope.getResponse().toString(), EventsResponse.class);
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".GetEventsByELD: ", e.getMessage());
        }

        return null;
    }

    /**
     * Sends the driver record and returns the parsed LoginDataResponse. It returns null when
     * offline, on error, or when the server answers with code 0, so callers see null in all three
     * cases.
     */
    public static LoginDataResponse GetDataByHOSDriver(DriverResponse driverResponse) {
        LoginDataResponse response = null;
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_GET_DATA_BY_HOS_DRIVER);
                // The whole DriverResponse travels as one string parameter holding its JSON form.
                SoapObject.addProperty("HOSDriver", driverResponse.ConvertToJSON().toString());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_GET_DATA_BY_HOS_DRIVER, envelope);

                Gson gson = new Gson();
                response = gson.fromJson(envelope.getResponse().toString(), LoginDataResponse.class);

                // Code 0 is mapped to null here so that callers only need a null check rather than
                // a code check.
                if(response != null && response.getCode() == 0){
                    response = null;
                }
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".GetDataByHOSDriver: ", e.getMessage());
        }

        return response;
    }

    /**
     * Fetches the last DVIR reports for a tractor and converts each returned item into a
     * ReportService. It returns null when offline, on error, or when the reply lacks code 1 or
     * data, except under Canada certification, where those cases give an empty list instead.
     */
    public static List<ReportService> GetReports(DVIRReportsRequest objReportsRequest) {
        List<ReportService> listaReports = null;
        try {
            if (Utils.IsOnline()) {
                Gson gson = new Gson();
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_GET_REPORTS);

                SoapObject.addProperty("TractorId",objReportsRequest.getTractorId());
                SoapObject.addProperty("TractorNumber",objReportsRequest.getTractorNumber());
                SoapObject.addProperty("HOSClientId",objReportsRequest.getHOSClientId());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_GET_REPORTS, envelope);

                ReportsActionResponse response = gson.fromJson(envelope.getResponse().toString(), ReportsActionResponse.class);

                // Only code 1 with a non-null data list builds a result. An empty data list yields
                // an empty, non-null list.
                if (response != null && response.getCode() == 1 && response.getData() != null) {
                    listaReports = new ArrayList<ReportService>();
                    ReportService report;
                    for (int i = 0; i < response.getData().size(); i++) {
                        report = new ReportService();
                        report.convertReportServiceToReportRequest(response.getData().get(i));
                        // Every report built from the server is given status 2 before it is added.
                        report.setStatus(2);

                        listaReports.add(report);
                    }
                }
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".GetDVIRReports: ", e.getMessage());
        }
        // Under Canada certification callers always receive a list, so they can iterate without a
        // null check; otherwise they must handle null.
        if(Utils.CanadaCertification() && listaReports == null)
            listaReports = new ArrayList<>();
        return listaReports;
    }

    /**
     * Upload DVIR report with defects.
     * */
    public static int UploadDVIRReportWithDefectsSoup(byte[] imageByte, ReportService objReport) {
        // Converts the report together with the image bytes into an UploadDVIRReportRequest and
        // sends it as one JSON string in the Report parameter. It returns the integer the server
        // replies with, or 0 when offline or on any exception, which is dropped without a crash
        // report.
        int reportId = 0;
        try {
            if (Utils.IsOnline()) {
                Gson gson = new Gson();
                UploadDVIRReportRequest objRep= new UploadDVIRReportRequest();
                objRep.convertReportServiceToReportRequest(objReport,imageByte);

                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_DVIR_REPORT_WITH_DEFECTS);
                SoapObject.addProperty("Report", gson.toJson(objRep));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                new MarshalBase64().register(envelope);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.call(NAMESPACE + SOAP_DVIR_REPORT_WITH_DEFECTS, envelope);
                SoapPrimitive resultRequestSOAP = (SoapPrimitive) envelope.getResponse();
                // A reply that is not a decimal integer makes parseInt throw, so the method
                // returns 0.
                reportId = Integer.parseInt(resultRequestSOAP.toString());
            }
        } catch (Exception ignored) {
        }
        return reportId;
    }

    /**
     * Upload DVIR report WITH full file.
     * */
    public static boolean UploadFullFile(byte[] imageByte, ReportService objReport) {
        // Uploads the full report file as a base64 byte parameter, together with its file name,
        // DVIR report id and driver id. It returns false when offline or on any exception.
        boolean result = false;
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_UPLOAD_FULL_FILE);

                SoapObject.addProperty("File", imageByte);
                SoapObject.addProperty("PDFFileName", objReport.getFileNameFull());
                SoapObject.addProperty("DVIRReportId", objReport.getHosDVIRReportId());
                SoapObject.addProperty("HOSDriverId", objReport.getHosDriverId());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                new MarshalBase64().register(envelope);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                        WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_UPLOAD_FULL_FILE, envelope);
                SoapPrimitive resultRequestSOAP = (SoapPrimitive) envelope.getResponse();
                // Boolean.parseBoolean returns true only for the text "true" in any letter case;
                // every other reply, including "1", gives false.
                result = Boolean.parseBoolean(resultRequestSOAP.toString());
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Uploads the Driver Doc.
     *
     * @param objDoc the obj doc generic object to send
     * @return UploadDocumentResponse object
     */
    public static UploadDocumentResponse UploadDriverDocument(Document objDoc){
        // Sends a driver document and returns the parsed UploadDocumentResponse. A null document,
        // being offline, an empty reply or any exception all give null, and exceptions are dropped
        // without a crash report.
        UploadDocumentResponse response = null;
        try {
            if (Utils.IsOnline()) {
                Gson gson = new Gson();

                if (objDoc != null) {
                    DocumentRequest docReq = new DocumentRequest();
                    // The Document is copied into a DocumentRequest, which Gson turns into the
                    // JSON string sent as the Doc parameter.
                    docReq.convertToDocumentRequest(objDoc);

                    SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_UPLOAD_DRIVER_DOC);
                    SoapObject.addProperty("Doc", gson.toJson(docReq));

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    new MarshalBase64().register(envelope);
                    envelope.dotNet = true;
                    envelope.implicitTypes = true;
                    envelope.setAddAdornments(false);
                    envelope.setOutputSoapObject(SoapObject);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                            WS_TIMEOUT);
                    androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_UPLOAD_DRIVER_DOC, envelope);
                    if (envelope.getResponse() != null && envelope.getResponse().toString().length() > 0) {
                        response = gson.fromJson(envelope.getResponse().toString(), UploadDocumentResponse.class);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return response;
    }

    /**
     * Deletes a document on the server and returns the same request object with its response code
     * set from the server's integer reply. Offline, a null request or an empty reply return null
     * without calling the delegate; only a thrown exception reaches del.onFailure, together with
     * the request's action, before null is returned.
     */
    public static DocumentActionRequest DeleteDriverDocument(DocumentActionRequest objDocReq, IDelegateDocument del) {
        try {
            if (Utils.IsOnline()) {
                if (objDocReq != null) {

                    SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_DELETE_DOC);
                    SoapObject.addProperty("HOSDriverDocId", objDocReq.getHosDocumentId());
                    SoapObject.addProperty("HOSDriverId", objDocReq.getHosDriverId());

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    new MarshalBase64().register(envelope);
                    envelope.dotNet = true;
                    envelope.implicitTypes = true;
                    envelope.setAddAdornments(false);
                    envelope.setOutputSoapObject(SoapObject);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(), WS_TIMEOUT);
                    androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_DELETE_DOC, envelope);
                    SoapPrimitive resultRequestSOAP = (SoapPrimitive) envelope.getResponse();

                    if (resultRequestSOAP != null && resultRequestSOAP.toString().length() > 0) {
                        // Integer.valueOf throws NumberFormatException on a non-numeric reply,
                        // which sends the call to the failure delegate.
                        objDocReq.setResponseCode(Integer.valueOf(resultRequestSOAP.toString()));

                        return objDocReq;
                    }
                }
            }
        } catch (Exception e) {
            // The delegate receives the exception wrapped in a new Throwable, plus the action
            // stored on the request, so it can tell which document operation failed.
            del.onFailure(new Throwable(e), objDocReq.getAction());
        }
        return null;
    }

    /**
     * Two steps: the SOAP operation returns a URL for the document file, and GetDataFileFromUrl
     * downloads it into the request's image field. The request is returned only when bytes arrive;
     * the null and delegate rules match DeleteDriverDocument.
     */
    public static DocumentActionRequest DownloadDriverDocumentFileUrl(DocumentActionRequest objDocReq, IDelegateDocument del) {
        try {
            if (Utils.IsOnline()) {
                if (objDocReq != null) {

                    SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_DOWNLOAD_DOCUMENT_FILE_URL);

                    SoapObject.addProperty("HOSDriverDocId", objDocReq.getHosDocumentId());
                    SoapObject.addProperty("HOSDriverId", objDocReq.getHosDriverId());

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    new MarshalBase64().register(envelope);
                    envelope.dotNet = true;
                    envelope.implicitTypes = true;
                    envelope.setAddAdornments(false);
                    envelope.setOutputSoapObject(SoapObject);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(), WS_TIMEOUT);
                    androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_DOWNLOAD_DOCUMENT_FILE_URL, envelope);
                    SoapPrimitive resultRequestSOAP = (SoapPrimitive) envelope.getResponse();

                    if (resultRequestSOAP != null && resultRequestSOAP.toString().length() > 0) {
                        byte[] byteOut = GetDataFileFromUrl(resultRequestSOAP.toString());

                        if (byteOut != null) {
                            objDocReq.setImage(byteOut);

                            return objDocReq;
                        }
                    }
                }
            }
        } catch (Exception e) {
            del.onFailure(new Throwable(e), objDocReq.getAction());
        }

        return null;
    }

    /**
     * Fuel-receipt counterpart of UploadDriverDocument. The receipt is converted to a
     * FuelReceiptRequest, sent as JSON in the Doc parameter, and the reply is parsed into
     * UploadFuelReceiptResponse; null in every other case, with exceptions dropped.
     */
    public static UploadFuelReceiptResponse UploadDriverFuelReceipt(FuelReceipt objFuelReceipt) {
        UploadFuelReceiptResponse response = null;
        try {
            if (Utils.IsOnline()) {
                Gson gson = new Gson();

                if (objFuelReceipt != null) {
                    FuelReceiptRequest objFuel = new FuelReceiptRequest();
                    objFuel.convertToFuelRequest(objFuelReceipt);

                    SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_UPLOAD_FUEL_RECEIPT);
                    SoapObject.addProperty("Doc", gson.toJson(objFuel));

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    new MarshalBase64().register(envelope);
                    envelope.dotNet = true;
                    envelope.implicitTypes = true;
                    envelope.setAddAdornments(false);
                    envelope.setOutputSoapObject(SoapObject);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(),
                            WS_TIMEOUT);
                    androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_UPLOAD_FUEL_RECEIPT, envelope);
                    if (envelope.getResponse() != null && envelope.getResponse().toString().length() > 0) {
                        response = gson.fromJson(envelope.getResponse().toString(), UploadFuelReceiptResponse.class);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return response;
    }

    /**
     * Fuel-receipt counterpart of DeleteDriverDocument. It returns the request with the server's
     * integer response code set, null when offline, when the request is null or when the reply is
     * empty, and reports thrown exceptions to the delegate with the request's action.
     */
    public static FuelReceiptActionRequest DeleteDriverFuelReceipt(FuelReceiptActionRequest objFuelReceipt, IDelegateFuelReceipt del) {
        try {
            if (Utils.IsOnline()) {
                if (objFuelReceipt != null) {

                    SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_DELETE_FUEL_RECEIPT);
                    SoapObject.addProperty("HOSFuelReceiptId", objFuelReceipt.getHosFuelReceiptId());
                    SoapObject.addProperty("HOSDriverId", objFuelReceipt.getHosDriverId());

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    new MarshalBase64().register(envelope);
                    envelope.dotNet = true;
                    envelope.implicitTypes = true;
                    envelope.setAddAdornments(false);
                    envelope.setOutputSoapObject(SoapObject);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(), WS_TIMEOUT);
                    androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_DELETE_FUEL_RECEIPT, envelope);
                    SoapPrimitive resultRequestSOAP = (SoapPrimitive) envelope.getResponse();

                    if (resultRequestSOAP != null && resultRequestSOAP.toString().length() > 0) {
                        objFuelReceipt.setResponseCode(Integer.valueOf(resultRequestSOAP.toString()));

                        return objFuelReceipt;
                    }
                }
            }
        } catch (Exception e) {
            del.onFailure(new Throwable(e), objFuelReceipt.getAction());
        }

        return null;
    }

    /**
     * Overload that takes a fuel-receipt request: it fetches the receipt file's URL, downloads the
     * bytes into the request's image field and returns the request, with the same null and
     * delegate rules as the document version.
     */
    public static FuelReceiptActionRequest DownloadDriverDocumentFileUrl(FuelReceiptActionRequest objFuelReceipt, IDelegateFuelReceipt del) {
        try {
            if (Utils.IsOnline()) {
                if (objFuelReceipt != null) {

                    SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_DOWNLOAD_FUEL_RECEIPT_FILE_URL);
                    // Only the receipt id is sent, under the lower-case element name
                    // hosFuelReceiptId. XML element names are case-sensitive, so this casing must
                    // stay as written.
                    SoapObject.addProperty("hosFuelReceiptId", objFuelReceipt.getHosFuelReceiptId());

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    new MarshalBase64().register(envelope);
                    envelope.dotNet = true;
                    envelope.implicitTypes = true;
                    envelope.setAddAdornments(false);
                    envelope.setOutputSoapObject(SoapObject);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(), WS_TIMEOUT);
                    androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_DOWNLOAD_FUEL_RECEIPT_FILE_URL, envelope);
                    SoapPrimitive resultRequestSOAP = (SoapPrimitive) envelope.getResponse();

                    if (resultRequestSOAP != null && resultRequestSOAP.toString().length() > 0) {
                        byte[] byteOut = GetDataFileFromUrl(resultRequestSOAP.toString());

                        if (byteOut != null) {
                            objFuelReceipt.setImage(byteOut);

                            return objFuelReceipt;
                        }
                    }
                }
            }
        } catch (Exception e) {
            del.onFailure(new Throwable(e), objFuelReceipt.getAction());
        }

        return null;
    }

    /**
     * Downloads a URL synchronously and returns the whole body as bytes. It returns null for a
     * null or empty URL, a missing body or any exception. The HTTP status is not checked, so
     * whatever body the server sends is returned.
     */
    private static byte[] GetDataFileFromUrl(String url) {
        try {
            if (url != null && !url.isEmpty()) {
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                // execute blocks the calling thread until the response headers arrive; bytes()
                // then reads the full body into memory.
                Response response = client.newCall(request).execute();
                if (response != null && response.body() != null) {
                    return response.body().bytes();
                }
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".GetDataFileFromUrl: ", e.getMessage());
        }

        return null;
    }

    //endregion

    //region Change Password Service

    public static void ChangePassword(ChangePasswordRequest request, final IDelegateChangePassword listener) {
        // Asynchronous like GetServerConfig: offline or setup errors call onChangePasswordFailure
        // immediately on the caller's thread, and otherwise the result arrives later on OkHttp's
        // worker thread.
        try {
            if (Utils.IsOnline()) {
                OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                        .retryOnConnectionFailure(true)
                        .connectTimeout(120000, TimeUnit.MILLISECONDS)
                        .readTimeout(120000, TimeUnit.MILLISECONDS)
                        .writeTimeout(120000, TimeUnit.MILLISECONDS)
                        .build();

                Gson gson = new Gson();
                // Gson serializes the whole ChangePasswordRequest, so its field names become the
                // JSON keys the server receives.
                RequestBody body = RequestBody.create(MediaType
                                .parse("application/json"),
                        gson.toJson(request));

                String serverUrl = URLConnections.GetServerURL();
                // Unlike GetServerConfig, the path does not change with the environment.
                String fullUrl = serverUrl + WEB_SERVICE_CHANGE_PASSWORD;

                Request requestObject = new Request.Builder()
                        .url(fullUrl)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Charset", StandardCharsets.UTF_8.name())
                        .build();

                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        listener.onChangePasswordFailure(e);
                    }

                    @Override
                    public void onResponse(Call call, @NonNull Response response) {
                        try {
                            // If body() were null, this line would throw inside the try, and the
                            // listener would receive onChangePasswordFailure. The HTTP status is
                            // not checked, so an error body that Gson can parse still counts as
                            // success.
                            String jsonData = response.body().string();
                            Gson gson = new Gson();
                            ChangePasswordResponse res = gson.fromJson(jsonData, ChangePasswordResponse.class);

                            listener.onChangePasswordSuccess(res);
                        } catch (Exception ex) {
                            Utils.SendErrorToFirebaseCrashlytics(TAG + ".ChangePassword.onResponse: ", ex.getMessage());
                            listener.onChangePasswordFailure(ex);
                        }
                    }
                };

                // Returns immediately; one of the callback methods fires when the call finishes.
                okHttpClient.newCall(requestObject).enqueue(callback);
            } else {
                listener.onChangePasswordFailure(new IOException(HosLinkUpdateReceiver.ValidateMessage()));
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics("ChangePassword.ChangePassword: ", e.getMessage());
            listener.onChangePasswordFailure(e);
        }
    }

    //endregion

    //region SOAP Submissions

    //region SOAP FMCSA Submission

    private static final String HOST_SOAP = "eldws.fmcsa.dot.gov";

    /**
     * Sends the ELD data file.
     *
     * @param fileName the file name
     * @param body     the body
     */
    public static FMCSAResponse sendELDDataFile(String fileName, String body, String fileComment) {
        //Uploads the ELD output file to the FMCSA server

        HttpsURLConnection connection = null;
        // Created before the try so that a failure still returns this empty, unparsed object
        // rather than null. Callers must check its contents, because the timestamp is set only on
        // success.
        FMCSAResponse response = new FMCSAResponse();
        try {

            // The connection uses the socket factory from the SSLContext supplied by Utils rather
            // than the platform default.
            SSLContext sslcontext = Utils.getATSSLContext();
            URL url = new URL("https://" + HOST_SOAP + "/ELDSubmissionService.svc");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sslcontext.getSocketFactory());
            // Limits only the time to establish the connection to 60 seconds; no read timeout is
            // set here.
            connection.setConnectTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // We use Post to send the request
            connection.setRequestMethod("POST");
            // Create the headers for the request
            connection.setRequestProperty("Accept-Encoding", "Keep-gzip,deflate");
            // application/soap+xml is the SOAP 1.2 media type, matching the 2003/05 envelope
            // namespace used in the message below.
            connection.setRequestProperty("Content-type", "application/soap+xml; charset=utf-8");
            // The action is sent both as this header and as the WS-Addressing Action in the SOAP
            // header, and both carry the same Submit operation URI.
            connection.setRequestProperty("action", "http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure/IELDSubmissionService/Submit");
            connection.setRequestProperty("Host", HOST_SOAP);
            connection.setRequestProperty("Connection", "Keep-Alive");

            StringBuffer soapMessage = new StringBuffer();
            soapMessage.append("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:fmc=\"http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure\">");
            soapMessage.append("<soap:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">");
            soapMessage.append("<wsa:Action>http://www.fmcsa.dot.gov/schemas/FMCSA.ELD.Infrastructure/IELDSubmissionService/Submit</wsa:Action></soap:Header>");
            soapMessage.append("<soap:Body><fmc:Submit><fmc:data>");
            // The ELD identifier and registration id come from the active driver's ELD
            // information; if that lookup returns null, the next line throws and the caller gets
            // the empty response.
            ELDInformation eldInformation = EldDataManager.getInstance().GetEldInformation(MySingleton.getInstance().getActiveDriver());
            soapMessage.append("<fmc:ELDIdentifier>" + eldInformation.getModelIdentifier() + "</fmc:ELDIdentifier>");
            soapMessage.append("<fmc:ELDRegistrationId>" + eldInformation.getRegistrationId() + "</fmc:ELDRegistrationId>");
            // The output file body goes inside a CDATA section, so its characters need no
            // escaping; the comment and file name are element text and go through escapeXml.
            soapMessage.append("<fmc:OutputFileBody><![CDATA[" + body + "]]></fmc:OutputFileBody>");
            soapMessage.append("<fmc:OutputFileComment>" + escapeXml(fileComment) + "</fmc:OutputFileComment>");
            soapMessage.append("<fmc:OutputFilename>" + escapeXml(fileName) + "</fmc:OutputFilename>");
            // Marks the upload as a live submission rather than a test one.
            soapMessage.append("<fmc:Test>false</fmc:Test>");
            soapMessage.append("<fmc:Version>V1</fmc:Version>");
            soapMessage.append("</fmc:data></fmc:Submit></soap:Body>");
            soapMessage.append("</soap:Envelope>");

            //sending POST
            OutputStream os = connection.getOutputStream();
            // OutputStreamWriter uses the platform default charset, which on Android is UTF-8,
            // matching the charset declared in the Content-type header.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(soapMessage.toString());
            writer.flush();
            writer.close();
            os.close();
            connection.connect();
            // For an HTTP error status getInputStream throws, so a fault reply is never read or
            // parsed and the empty response object is returned.
            InputStreamReader isr = new InputStreamReader(connection.getInputStream());
            BufferedReader rd = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks and the lines are joined with nothing between them, so
            // parseXML receives the whole reply as one line.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();

            //parsing the response
            response.parseXML((sb.toString()));
            // Epoch seconds (milliseconds divided by 1000), stamped only after a successful parse.
            response.setTimestamp(System.currentTimeMillis() / 1000);
            return response;

        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".sendELDDataFile: ", ex.getMessage());
        } finally {
            // Runs on both success and failure, releasing the connection even when an exception
            // was thrown.
            if (connection != null) connection.disconnect();
        }

        return response;
    }

    // Escapes text placed inside XML elements of the SOAP message
    private static String escapeXml(String value) {
        // A null value passes through, and the string concatenation in sendELDDataFile then writes
        // the text "null" into the element.
        if (value == null) {
            return null;
        }
        // The "&" replacement must come first. Otherwise the "&" in a new "&lt;" would be escaped
        // again, e.g. "a<b&c" would become "a&amp;lt;b&amp;c" instead of "a&lt;b&amp;c". Quotes
        // are left as they are, which is enough for element text but not for attribute values.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    //endregion

    //region SOAP Submission

    /**
     * Send ELD Export to Canada with files.
     * */
    public static ActionResponse SendEldExportEmailToCanadaWithFilesNew(int hosClientId, int hosDriverId, String fileName, String body, String destinations, List<FilesRequest> files, Driver driver) {
        // Builds an ExportELDCanadaRequest from the arguments, the driver's ELD information and
        // the current ELD language, and sends it as one JSON string in the Request parameter. It
        // returns the parsed ActionResponse, or null when offline, when the reply is empty or on
        // any exception, which is reported to the crash log.
        try {
            if (Utils.IsOnline()) {
                SoapObject SoapObject = new SoapObject(NAMESPACE, SOAP_SERVICE_SEND_ELD_EXPORT_EMAIL_TO_CANADA);

                ExportELDCanadaRequest objExport = new ExportELDCanadaRequest();
                objExport.setHOSClientId(hosClientId);
                objExport.setHOSDriverId(hosDriverId);
                // The fileName argument is stored as the request's file comment; the body argument
                // is not placed into the request.
                objExport.setFileComment(fileName);
                objExport.setDestinations(destinations);
                objExport.setHOSUserName(driver.getHosUserName());
                objExport.setFiles(files);

                ELDInformation eldInformation = EldDataManager.getInstance().GetEldInformation(driver);
                // When no ELD information is found, the identifier and certification fields are
                // sent as empty strings instead of failing.
                objExport.setELDIdentifier(eldInformation!= null? eldInformation.getEldIdentifier() : "");
                objExport.setELDCertificationId(eldInformation!= null? eldInformation.getEldCertification():"");

                // The language comes from the shared ELD object in MySingleton, not from the
                // driver passed in.
                objExport.setLanguage(MySingleton.getInstance().getEld().getLanguage());

                Gson gson = new Gson();
                // The file list travels inside this single JSON string rather than as separate
                // SOAP parameters.
                SoapObject.addProperty("Request", gson.toJson(objExport));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                new MarshalBase64().register(envelope);
                envelope.dotNet = true;
                envelope.implicitTypes = true;
                envelope.setAddAdornments(false);
                envelope.setOutputSoapObject(SoapObject);

                HttpTransportSE androidHttpTransport = new HttpTransportSE(GetUrlToConnect(), WS_TIMEOUT);
                androidHttpTransport.debug = true;
                androidHttpTransport.call(NAMESPACE + SOAP_SERVICE_SEND_ELD_EXPORT_EMAIL_TO_CANADA, envelope);
                // getResponse() is read again for each check and the parse; a non-empty reply is
                // parsed into ActionResponse.
                if (envelope.getResponse() != null && envelope.getResponse().toString().length() > 0) {
                    return gson.fromJson(envelope.getResponse().toString(), ActionResponse.class);
                }
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".SendEldExportEmailToCanadaWithFilesNew: ", e.getMessage());
        }

        // Offline, an empty reply and a caught exception all end here, so callers must treat null
        // as failure.
        return null;
    }

    //endregion

    //endregion
}
