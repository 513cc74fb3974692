/*
 * Sends HTTPS requests to one fixed host and turns the replies into app state. Each call builds a
 * fresh mutual-TLS setup from two bundled assets: a server certificate to trust, and a client
 * keystore whose certificate is presented to the server. Form-encoded POST and plain GET replies
 * come back as strings, and downloads are saved to a temp file. The Set-Cookie value from any 200
 * reply is kept in a static field and sent on every later request, so all calls share one server
 * session. Refreshing the device list first saves each device's picture state, rebuilds
 * RunStatus.userInfo.devices, reapplies those states by serial, then fetches extra per-device
 * info.
 */
package com.common.utils;

import android.content.Context;
import android.os.Environment;

import com.common.R;
import com.common.bean.TuyaHjjdDevBean;
import com.common.bean.UserDevice;
import com.common.config.ConstantValue;
import com.common.config.RunStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsUtils {
    /**
     * Log tag passed to MyLog in the device-list helpers.
     */
    private static final String TAG = HttpsUtils.class.getSimpleName();

    // Https相关
    private static final String HTTPS_DOMAIN = System.getProperty("host.server", "https://server.example");//锁厂域名
    /**
     * Charset name passed to URLEncoder for request values by the device-list helpers in this
     * class.
     */
    public static final String ENCORDING = "UTF-8";
    /**
     * Full Set-Cookie header value from the latest 200 reply to any request method. It stays null
     * until the first such reply and is static, so every caller in the process shares it.
     */
    private static String JSESSION;
    /**
     * Picture states of the previous device list; index i matches addDeviceAyList index i. Written
     * only by preserveDevicePic and read only by parseUserdevicelist.
     */
    private static ArrayList<Integer> picStateAyList;
    /**
     * Serial numbers of the previous device list, in the same order as picStateAyList.
     */
    private static ArrayList<String> addDeviceAyList;

    // 一、用户操作相关
    public static final String PATH_MODIFY_PSD = "/iot/password"; //修改密码
    public static final String PATH_FOGOT_PSD = "/iot/forget_pwd"; //忘记密码
    public static final String PATH_REGIST = "/iot/signup"; //注册
    public static final String PATH_LOGIN = "/iot/login"; //登录
    public static final String PATH_LOGOUT = "/iot/logout"; //注销
    public static final String PATH_USER_BINDING = "/iot/association"; //绑定手机号
    public static final String PATH_UNBIND_DEVICE = "/iot/unbind"; //解绑设备
    public static final String PATH_CONTROL_USER = "/iot/share_in"; //操作结果上传
    /**
     * Within this class, only PATH_GET_DEVICELIST and PATH_EXTRA_INFO_GET are sent. The other
     * paths are for callers to pass to the request methods.
     */
    public static final String PATH_GET_LOGIN_TOKEN = "/iot/token";
    public static final String PATH_MODIFY_PERSON = "/iot/account";
    public static final String PATH_DEVICE_RENAME = "/iot/rename";
    public static final String PATH_DEVICE_REGISTER = "/iot/device_register";
    public static final String PATH_GET_SETTINGS = "/iot/obtain_setting";
    /**
     * This is the only path here under "/app" instead of "/iot".
     */
    public static final String PATH_SET_SETTINGS = "/app/setting";
    public static final String PATH_USER_DESTROY = "/iot/cancel"; //注销账号
    public static final String PATH_GET_VERI_CODE = "/iot/captcha";
    public static final String PATH_GET_DEVICELIST = "/iot/devicelist"; //获取设备列表
    public static final String PATH_BIND_DEVICE = "/iot/bind"; // 设备绑定
    public static final String PATH_EXTRA_INFO_GET = "/iot/extra_info_get";
    public static final String PATH_EXTRA_INFO_SET = "/iot/extra_info_set";
    public static final String PATH_GET_FILELIST = "/iot/filelist"; //获取设备图像文件列表
    public static final String PATH_DELET_FILE = "/iot/delete_file"; //删除文件
    public static final String PATH_DOWNLOAD_FILE = "/iot/download"; //下载文件
    public static final String PATH_UPLOAD_LOG = "/iot/write_log"; //上传日志
    public static final String PATH_SHARE_DEICE_LIST = "/iot/share_devicelist"; //分享设备列表
    public static final String PATH_SHARE_USER_LIST = "/iot/share_userlist"; //分享用户列表
    public static final String PATH_SHARE_DELETE_SHARE = "/iot/delete_share"; //删除分享用户
    public static final String PATH_SHARE_REQUEST = "/iot/share_request"; //用户分享请求
    public static final String PATH_SHARE_REQLIST = "/iot/share_reqlist"; //用户请求列表
    public static final String PATH_SHARE_RESPONE = "/iot/share_response"; //操作用户分享请求
    public static final String PATH_SHARE_LOCK = "/iot/share_device"; //分享设备

    /**
     * Returns the reply body of a form POST. It returns "" on a non-200 code, and also on
     * IOException, KeyStoreException, CertificateException or NoSuchAlgorithmException, which
     * include timeouts and missing assets. Any other GeneralSecurityException is rethrown as a
     * RuntimeException. The call blocks, so on Android it must run off the main thread.
     */
    public static String  sendPostResquest(Context context, String path, Map<String, String> params, String encoding) {
        String res = "";
        try {
            //获取信任证书流
            InputStream caInput = context.getAssets().open("server.crt");
            //获取自签证书流
            InputStream cliCertInput = context.getAssets().open("client_a.bks");

            //自签证书流转bks
            KeyStore clientStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loads the client keystore asset as the platform default keystore type. The same
            // password must also unlock the key entry for kmf.init below.
            clientStore.load(cliCertInput, "<keystore-password>".toCharArray());
            //获取keystore
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(clientStore, "<keystore-password>".toCharArray());
            // These key managers supply the client certificate when the server asks for one during
            // the handshake.
            KeyManager[] keyManagers = kmf.getKeyManagers();
            //通过ca证书流生成TrustManager
            X509TrustManager trustManager = trustManagerForCertificates(caInput);
            SSLContext sslContext = SSLContext.getInstance("TLS");//创建SSLContext对象，并使用我们指定的信任管理器初始化
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            //从上述SSLContext对象中得到SSLSocketFactory对象
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();

            // Both asset streams are fully read by this point, by clientStore.load and by
            // trustManagerForCertificates.
            caInput.close();
            cliCertInput.close();

            // Accepts a host exactly when the platform default verifier does, so the server
            // certificate must name HTTPS_DOMAIN's host.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
                        return true;
                    else
                        return false;
                }
            };

            URL url = new URL(HTTPS_DOMAIN + path);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setHostnameVerifier(hostnameVerifier);

            // Without doOutput, getOutputStream below would throw, and no request body could be
            // sent.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Both timeouts are 15 seconds. A timeout throws SocketTimeoutException, an
            // IOException, so the method returns "".
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setUseCaches(false);
            conn.addRequestProperty("Connection", "Keep-Alive");

            // Sends back the stored session cookie so the server can match this request to the
            // earlier login.
            if (JSESSION != null)
                conn.setRequestProperty("Cookie", JSESSION);

            // Opens the socket and does the TLS handshake with the factory and verifier set above.
            conn.connect();

            OutputStream outStream = conn.getOutputStream();
            DataOutputStream out = new DataOutputStream(outStream);

            // Builds key=value pairs joined by "&". Values are URL-encoded but keys are not, and
            // the order follows the map's iteration. For example, {a:"x y", b:"1"} could give
            // "a=x+y&b=1". With null or empty params, nothing is written and the POST goes out
            // with an empty body.
            if (params != null && !params.isEmpty()) {
                int cnt = 0;
                String paramStr = null;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    cnt++;
                    if (cnt == 1)
                        paramStr = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), encoding);
                    else
                        paramStr += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), encoding);
                }
                // writeBytes keeps only the low byte of each char. Encoded values are plain ASCII,
                // but keys are written as given.
                out.writeBytes(paramStr);
                out.flush();
            }
            out.close();

            // Only HTTP 200 is read. Any other status leaves res as "" without reading the error
            // stream.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                // If the reply sets several cookies, getHeaderField returns only the last one. It
                // is kept whole, attributes included, and becomes the next Cookie header.
                String session = conn.getHeaderField("Set-Cookie");
                if (session != null) {
                    JSESSION = session;
                }
                // Lines are joined without their line breaks. That is fine for JSON bodies, but
                // multi-line text loses its newlines.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                in.close();
                res = buffer.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            // Reached for checked security errors not caught above, such as a key that cannot be
            // recovered or a context init failure.
            throw new RuntimeException(e);
        }
        return res;
    }

    /**
     * The GET counterpart of sendPostResquest. It uses the same TLS setup, cookie handling and 15
     * second timeouts, sends no body and no Keep-Alive header, and returns "" on non-200 replies
     * and on the same caught exceptions.
     */
    public static String sendGetResquest(Context context, String path) {

        String res = "";
        try {

            //获取信任证书流
            InputStream caInput = context.getAssets().open("server.crt");
            //获取自签证书流
            InputStream cliCertInput = context.getAssets().open("client_a.bks");

            //自签证书流转bks
            KeyStore clientStore = KeyStore.getInstance(KeyStore.getDefaultType());
            clientStore.load(cliCertInput, "<keystore-password>".toCharArray());
            //获取keystore
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(clientStore, "<keystore-password>".toCharArray());
            KeyManager[] keyManagers = kmf.getKeyManagers();
            //通过ca证书流生成TrustManager
            X509TrustManager trustManager = trustManagerForCertificates(caInput);
            SSLContext sslContext = SSLContext.getInstance("TLS");//创建SSLContext对象，并使用我们指定的信任管理器初始化
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            //从上述SSLContext对象中得到SSLSocketFactory对象
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();

            caInput.close();
            cliCertInput.close();

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
                        return true;
                    else
                        return false;
                }
            };

            URL url = new URL(HTTPS_DOMAIN + path);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setHostnameVerifier(hostnameVerifier);

            conn.setRequestMethod("GET");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setUseCaches(false);

            if (JSESSION != null)
                conn.setRequestProperty("Cookie", JSESSION);

            conn.connect();

            // As with POST, a 200 reply also updates the shared session cookie.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                String session = conn.getHeaderField("Set-Cookie");
                if (session != null)
                    JSESSION = session;

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                in.close();
                res = buffer.toString();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        return res;
    }

    //文件下载
    public static String sendDownloadFileResquest(Context context, String path, Map<String, String> params, String encoding) {

        try {

            //获取信任证书流
            InputStream caInput = context.getAssets().open("server.crt");
            //获取自签证书流
            InputStream cliCertInput = context.getAssets().open("client_a.bks");

            //自签证书流转bks
            KeyStore clientStore = KeyStore.getInstance(KeyStore.getDefaultType());
            clientStore.load(cliCertInput, "<keystore-password>".toCharArray());
            //获取keystore
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(clientStore, "<keystore-password>".toCharArray());
            KeyManager[] keyManagers = kmf.getKeyManagers();
            //通过ca证书流生成TrustManager
            X509TrustManager trustManager = trustManagerForCertificates(caInput);
            SSLContext sslContext = SSLContext.getInstance("TLS");//创建SSLContext对象，并使用我们指定的信任管理器初始化
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            //从上述SSLContext对象中得到SSLSocketFactory对象
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();

            caInput.close();
            cliCertInput.close();

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
                        return true;
                    else
                        return false;
                }
            };

            URL url = new URL(HTTPS_DOMAIN + path);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(socketFactory);
            conn.setHostnameVerifier(hostnameVerifier);

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setUseCaches(false);
            conn.addRequestProperty("Connection", "Keep-Alive");

            if (JSESSION != null) {
                conn.setRequestProperty("Cookie", JSESSION);
            }

            conn.connect();

            OutputStream outStream = conn.getOutputStream();
            DataOutputStream out = new DataOutputStream(outStream);

            if (params != null && !params.isEmpty()) {
                int cnt = 0;
                String paramStr = null;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    cnt++;
                    if (cnt == 1)
                        paramStr = entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), encoding);
                    else
                        paramStr += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), encoding);
                }
                out.writeBytes(paramStr);
                out.flush();
            }
            out.close();

            // The file goes in a per-user folder named after RunStatus.userInfo.id under the app's
            // external Downloads directory, for example ".../Download/42" for id 42.
            String userDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + RunStatus.userInfo.id;
            File files = new File(userDir);
            if (!files.exists()) {
                files.mkdirs();
            }
            String path2 = userDir + File.separator + "download.temp";
            File dummyfile = new File(path2);
            // The old temp file is deleted first. The stream below then recreates it, so even a
            // non-200 reply leaves an empty download.temp behind.
            if (dummyfile.exists()) {
                dummyfile.delete();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(dummyfile);
            try {
            // The finally block closes the file and disconnects on every path, including the early
            // return and exceptions. The second close of an already closed stream has no effect.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();

                conn.getContentLength();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                byte[] data = new byte[1024];
                int len = 0;

                // Copies the body in chunks of up to 1024 bytes until read returns -1 at end of
                // stream.
                while ((len = bufferedInputStream.read(data)) != -1 ){
                    fileOutputStream.write(data,0,len);
                }

                fileOutputStream.close();
                inputStream.close();
                bufferedInputStream.close();

                // The path is returned only after the whole body is written. The finally block
                // still runs before the value reaches the caller.
                return path2;

            }
            } finally {
                fileOutputStream.close();
                conn.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Parses every certificate in the stream, one or several, and stores each under the alias "0",
     * "1" and so on in a new in-memory keystore. It then returns the default-algorithm trust
     * manager built from that keystore. An empty stream throws IllegalArgumentException, which is
     * unchecked and not caught by the request methods.
     */
    private static X509TrustManager trustManagerForCertificates(InputStream in) throws GeneralSecurityException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(in);
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        char[] password = "password".toCharArray();
        KeyStore keyStore = newEmptyKeyStore(password);
        int index = 0;
        for (Certificate certificate : certificates) {
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
        // The default factory must yield exactly one manager, and it must be an X509TrustManager,
        // because SSLContext.init is given only that one.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }

        return (X509TrustManager) trustManagers[0];
    }

    /**
     * Loading a KeyStore from a null stream sets it up empty, so an IOException here is not
     * expected and is rethrown as AssertionError.
     */
    private static KeyStore newEmptyKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    //解析设备列表 (synchronized: HomeFragment marks the devices offline under the same lock)
    public static synchronized void parseUserdevicelist(Context context, JSONArray deviceList) {

        // The old picture states must be saved before the device list is cleared below, or they
        // would be lost.
        preserveDevicePic();
        try {
            // The existing list object is cleared and reused rather than replaced, so any code
            // holding a reference to it sees the new contents.
            if (RunStatus.userInfo.devices == null) {
                RunStatus.userInfo.devices = new ArrayList<>();
            } else {
                RunStatus.userInfo.devices.clear();
            }
            // Every key is optional; a missing key leaves the UserDevice default. A JSONException
            // on any element, for example a non-integer "type", ends the loop. Devices already
            // added are kept, and the rest are dropped.
            for (int i = 0; i < deviceList.length(); i++) {
                UserDevice device = new UserDevice();
                JSONObject deviceObj = deviceList.getJSONObject(i);
                if (deviceObj.has("sn"))
                    device.setAddr(deviceObj.getString("sn"));
                if (deviceObj.has("type")) {
                    device.setType(deviceObj.getInt("type"));
                    // A name is read only when "type" is present, so a device without "type" stays
                    // unnamed. An unnamed gateway with sn "A1" is named the my_gw string plus
                    // "-A1".
                    if (device.getType() == ConstantValue.TYPE_GW) {
                        if (deviceObj.has("name"))
                            device.setName(deviceObj.getString("name"));
                        else
                            device.setName(context.getString(R.string.my_gw) + "-" + device.getAddr());
                    } else {
                        if (deviceObj.has("name"))
                            device.setName(deviceObj.getString("name"));
                    }
                }
                if (deviceObj.has("token"))
                    device.setToken(deviceObj.getString("token"));
                if (deviceObj.has("master_user_id"))
                    device.setMasterUserId(deviceObj.getInt("master_user_id"));
                if (deviceObj.has("version"))
                    device.setDeviceVersion(deviceObj.getString("version"));
                if (deviceObj.has("feature"))
                    device.setFeature(deviceObj.getInt("feature"));
                if (deviceObj.has("bound_gw_sn"))
                    device.setBoundGwSn(deviceObj.getString("bound_gw_sn"));
                if (deviceObj.has("share_owner"))
                    device.setShareOwner(deviceObj.getString("share_owner"));
                // 恢复之前保存的拍照状态
                int pos = 0;
                // Scans the saved serials; every match sets the state, so the last match wins. A
                // device whose serial was not in the previous list keeps its default picture
                // state.
                while (addDeviceAyList != null && picStateAyList != null && pos < picStateAyList.size()) {
                    if (addDeviceAyList.get(pos).equals(device.getAddr())) {
                        device.setPicState(picStateAyList.get(pos));
                    }
                    pos++;
                }
                RunStatus.userInfo.devices.add(device);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the device list with an empty POST body, rebuilds the devices from its "devicelist"
     * array, then refreshes the extra info. An empty reply, or one without "devicelist", leaves
     * the current devices as they are.
     */
    public static void updateRunStatusUserInfoDevices(Context context) {
        String res = sendPostResquest(context, PATH_GET_DEVICELIST, null, ENCORDING);
        MyLog.i(TAG, "PATH_GET_DEVICELIST res length=" + (res == null ? 0 : res.length()));
        if (res != null && res.length() > 0) {
            try {
                JSONObject obj = new JSONObject(res);
                JSONArray deviceList = obj.getJSONArray("devicelist");
                parseUserdevicelist(context, deviceList);
                // Runs whenever "devicelist" parsed as an array, since parseUserdevicelist handles
                // its own element errors.
                updateExtraInfo(context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * POSTs the single type parameter shown below. Only when the reply's "status" is "success"
     * does it store the account fields and rebuild tuyaHjjdDevBeans. Any other reply leaves the
     * previous values as they are.
     */
    public static void updateExtraInfo(Context context) {

        Map<String, String> param = new HashMap<>();
        param.put("type", "tuya");

        String res = sendPostResquest(context, PATH_EXTRA_INFO_GET, param, ENCORDING);
        MyLog.i(TAG, "PATH_EXTRA_INFO_GET----res length=" + (res == null ? 0 : res.length()));
        if (res != null && res.length() > 0) {
            try {
                JSONObject obj = new JSONObject(res);
                String status = obj.getString("status");
                if ("success".equals(status)) {
                    RunStatus.userInfo.tuyaAcc = obj.getString("tuya_user");
                    RunStatus.userInfo.tuyaPsd = obj.getString("tuya_pwd");
                    if (RunStatus.userInfo.tuyaHjjdDevBeans == null) {
                        RunStatus.userInfo.tuyaHjjdDevBeans = new ArrayList<>();
                    } else {
                        RunStatus.userInfo.tuyaHjjdDevBeans.clear();
                    }
                    JSONArray deviceList = obj.getJSONArray("devicelist");
                    for (int i = 0; deviceList != null && i < deviceList.length(); i++) {
                        TuyaHjjdDevBean bean = new TuyaHjjdDevBean();
                        // "sn" is required. A missing key throws, which stops the loop and keeps
                        // only the beans added before it.
                        bean.sn = deviceList.getJSONObject(i).getString("sn");
                        if (deviceList.getJSONObject(i).has("tuya_device")) {
                            bean.tuyaDevId = deviceList.getJSONObject(i).getString("tuya_device");
                        } else {
                            bean.tuyaDevId = null;
                        }

                        //如果没有此字段，表示设备还没有绑定涂鸦
                        if (deviceList.getJSONObject(i).has("tuya_home_id")) {
                            if(!deviceList.getJSONObject(i).isNull("tuya_home_id"))
                                bean.tuyaHomeId = deviceList.getJSONObject(i).getLong("tuya_home_id");
                        } else {
                            bean.tuyaHomeId = 0L;
                        }

                        // "tuya_rotation_angle" must be an integer. If it is missing, the loop
                        // stops with the earlier beans kept.
                        bean.angle = deviceList.getJSONObject(i).getInt("tuya_rotation_angle");
                        RunStatus.userInfo.tuyaHjjdDevBeans.add(bean);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces both saved lists with new ones holding each current device's serial and picture
     * state in list order, logging each pair. With no devices, both lists end up empty rather than
     * null.
     */
    private static void preserveDevicePic() {

        if (picStateAyList != null) {
            picStateAyList.clear();
            picStateAyList = null;
        }
        if (addDeviceAyList != null) {
            addDeviceAyList.clear();
            addDeviceAyList = null;
        }
        picStateAyList = new ArrayList<Integer>();
        addDeviceAyList = new ArrayList<String>();
        int i = 0;
        while (RunStatus.userInfo.devices != null && i < RunStatus.userInfo.devices.size()) {
            MyLog.i(TAG, "所有设备的拍照状态 sn = " + RunStatus.userInfo.devices.get(i).getAddr() + " 拍照状态 = " + RunStatus.userInfo.devices.get(i).getPicState());
            picStateAyList.add(RunStatus.userInfo.devices.get(i).getPicState());
            addDeviceAyList.add(RunStatus.userInfo.devices.get(i).getAddr());
            i++;
        }
    }

    /**
     * Returns true only for JSON whose "status" equals "success". For example, {"status":"fail"},
     * "", null and invalid JSON all give false.
     */
    public static boolean parseStatus(String res) {

        if (res != null && res.length() > 0) {
            try {
                JSONObject obj = new JSONObject(res);
                if (obj.has("status")) {
                    String status = obj.getString("status");
                    if ("success".equals(status))
                        return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return false;

    }
}
