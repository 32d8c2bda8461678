/*
 * Downloads a license for this host from a licensing server and writes it as a new file in the
 * licensing directory, returning the file's path. downloadLicenseOld does this through a SOAP web
 * service, sending Java-serialized host info. downloadLicenseNew and downloadLicenseFile do it
 * through an HTTP GET built with Retrofit, sending the host info as query parameters. Proxy setup
 * changes JVM-wide state (a system property, the default ProxySelector and the default
 * Authenticator), so it affects every later connection in the process. The Retrofit client is
 * built once and cached, so the URL given on the first call is used for every later call.
 */
package pelsatec.licensing.model.webclient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.Authenticator;
import java.net.ProxySelector;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import scanclient.util.FileUtils;
import scanclient.util.StringUtils;

import scancommon.ant.Log4jHelper;
import scancommon.util.RetrofitAPI;
import scancommon.util.SafeMethods;

import scanserver.licensing.Licensing;
import scanserver.licensing.LicensingBackend;
import scanserver.licensing.LicensingHostInfo;
import scanserver.licensing.srvclient.LicSrv;
import scanserver.licensing.srvclient.LicSrvException_Exception;
import scanserver.licensing.srvclient.LicSrv_Service;

public class LicensingWebClient {

    /**
     * Shared by all methods here and also handed to RetrofitAPI.createAPI when the HTTP client is
     * built.
     */
    private static Logger logger = LogManager.getLogger(LicensingWebClient.class);
    /**
     * Built lazily inside the synchronized callLicSrv. Once it is set, the licSrvUrl argument of
     * later calls is ignored, so one base URL serves the whole process.
     */
    private static LicenseDownloadAPI licenseAPI;

    /**
     * Ant task that runs downloadLicenseOld with the project's properties as settings, then copies
     * the resulting properties, such as scanapp.lic.lic_filename, back into the project.
     */
    public static class DownloadLicenseTask extends Task {

        private String licenseKey;

        public void setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
        }

        @Override
        public void execute() throws BuildException {
            // Lets code that resolves classes through the thread's context class loader find them
            // in the loader that loaded this task.
            Thread.currentThread().setContextClassLoader(DownloadLicenseTask.class.getClassLoader());
            try {
                Log4jHelper.log4jInit(getProject(), this);
                Properties antProps = new Properties();
                // Copies the project properties into a Properties object so that
                // downloadLicenseOld can read the scanapp.* settings from them.
                getProject().getProperties().forEach((k, v) -> antProps.put(k, v));
                Properties ret = LicensingWebClient.downloadLicenseOld(licenseKey, antProps);
                ret.forEach((k, v) -> getProject().setProperty(k.toString(), v.toString()));
            } catch (Exception ex) {
                // Any failure, including a missing licenseKey attribute, is wrapped so that Ant
                // reports it as a build failure.
                throw new BuildException("Error while executing DownloadLicenseTask", ex);
            }
        }

    }

    /**
     * Connection settings supplied by the caller. initRemoteLicenseDownload reads only the proxy
     * members, and downloadLicenseFile reads only licenseAdministratorUrl.
     */
    public static interface Config {
        boolean useSystemProxy();
        String proxyHost();
        int proxyPort();
        String proxyUser();
        String proxyPassword();

        String licenseAdministratorUrl();
    }

    /**
     * The relative path "LicServlet" is resolved against the base URL given to
     * createLicenseDownloadAPI. The raw byte[] body comes from the converter registered there.
     */
    public static interface LicenseDownloadAPI {
        @GET("LicServlet")
        Call<byte[]> getLicense(
                @Query("licenseKey") String licenseKey,
                @Query("version") int version,
                @Query("pullRefresh") boolean pullRefresh,
                @Query("hostName") String hostName,
                @Query("bindingMac") String bindingMac,
                @Query("systemVersion") String systemVersion,
                @Query("primaryIpAddress") String primaryIpAddress
        );
    }

    /**
     * Runs in this order: validate the key, install proxy settings, collect host info, call the
     * SOAP service, then store the bytes in a new file. Returns properties naming the stored file.
     * Every failure is thrown as a plain Exception that wraps the cause.
     */
    public static Properties downloadLicenseOld(String licenseKey, final Properties licProps) throws Exception {
        Properties ret = new Properties();

        if (licenseKey == null || licenseKey.isEmpty()) {
            throw new Exception("No value for attribute licenseKey");
        }

        String noSystemProxiesProp = licProps.getProperty("scanapp.proxy.notSystem");
        // Leaving the property unset, or giving any value other than "true" (case-insensitive),
        // turns on system proxies. Once set, the system property stays on for the rest of the
        // JVM's life.
        if (noSystemProxiesProp == null || !noSystemProxiesProp.equalsIgnoreCase("true")) {
            logger.debug("Using system proxy settings");
            System.setProperty("java.net.useSystemProxies", "true");
        }

        String proxyHost = licProps.getProperty("scanapp.proxy.host");
        String proxyPortStr = licProps.getProperty("scanapp.proxy.port");

        if (proxyHost != null && !proxyHost.isEmpty()) {
            // The port defaults to 80 when it is unset or empty. For example, host "proxy" with no
            // port gives proxy:80, and port "abc" fails before any network call is made.
            int proxyPort = 80;
            if (proxyPortStr != null && !proxyPortStr.isEmpty()) {
                try {
                    proxyPort = Integer.parseInt(proxyPortStr);
                } catch (NumberFormatException ex) {
                    throw new Exception(String.format("Invalid value for %s : %s", "scanapp.proxy.port", proxyPortStr), ex);
                }
            }
            logger.debug("Using proxy {}:{}", proxyHost, proxyPort);
            try {
                // The catch shows that CustomProxySelector resolves the host when it is built, so
                // an unknown host fails here and not on first use.
                ProxySelector.setDefault(new Licensing.CustomProxySelector(proxyHost, proxyPort));
            } catch (UnknownHostException ex) {
                throw new Exception("Cannot resolve proxy host " + proxyHost, ex);
            }
        }

        String proxyUser = licProps.getProperty("scanapp.proxy.user");
        String proxyPwd = licProps.getProperty("scanapp.proxy.pwd");

        // An Authenticator is installed on every call, even when user and password are null, and
        // it replaces any default installed before.
        Authenticator.setDefault(new Licensing.ProxyAuthenticator(proxyUser, proxyPwd != null ? proxyPwd.toCharArray() : null));

        byte[] licBytes;
        LicensingHostInfo hostInfo;
        try {
            hostInfo = Licensing.getHostInfo();
        } catch (LicensingBackend.BindindUniqueIdException ex) {
            throw new Exception("Error while acquiring host information", ex);
        }

        // URL precedence is the JVM system property first, then the passed properties, then the
        // built-in default.
        String licSrvUrl = System.getProperty("scanapp.lic.server.url");
        if (licSrvUrl == null) {
            licSrvUrl = licProps.getProperty("scanapp.lic.server.url");
        }

        if (licSrvUrl == null) {
            licSrvUrl = "https://cloud.vendor.example/licensing/LicSrv";
        }

        logger.info("Web Service URL: {}", licSrvUrl);
        try {
            // The WSDL is fetched from the service URL plus "?wsdl". The QName has to match the
            // service namespace and name declared in that WSDL, or the port cannot be created.
            LicSrv srv = new LicSrv_Service(new URL(licSrvUrl + "?wsdl"), new QName("http://srv.web.licensing.pelsatec/", "LicSrv")).getLicSrvPort();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The host info is sent as Java-serialized bytes, so LicensingHostInfo has to be
            // Serializable and compatible with the server's class.
            ObjectOutputStream out = new ObjectOutputStream(bout);
            out.writeObject(hostInfo);
            out.close();
            licBytes = srv.getLicense(licenseKey, bout.toByteArray());
        } catch (LicSrvException_Exception ex) {
            // Only the fault's message is kept. The service exception itself is not attached as
            // the cause.
            throw new Exception("Error while acquiring license: " + ex.getFaultInfo().getMessage());
        } catch (WebServiceException ex) {
            if (ex.getCause() != null) {
                ret.setProperty("lic.acquire.error", ex.getCause().toString());
            }
            throw new Exception("Error while calling web service: " + ex.toString(), ex);
        } catch (Exception ex) {
            if (ex.getCause() != null) {
                ret.setProperty("lic.acquire.error", ex.getCause().toString());
            }
            throw new Exception("Error while acquiring license: " + ex.toString(), ex);
        }

        // A null or empty reply is rejected before any directory or file is created.
        if (licBytes == null || licBytes.length == 0) {
            throw new Exception("Invalid response from service");
        }

        File licDir = Licensing.getLicensingDir(licProps);
        if (!licDir.exists()) {
            if (!licDir.mkdirs()) {
                throw new Exception("Could not create directory " + licDir.getAbsolutePath());
            }
        }

        File licFile;
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        // The file name carries a timestamp with one-second resolution. If that name already
        // exists, the loop waits 500 ms and tries again, so a clash clears once the clock moves to
        // the next second. An interrupt is ignored and the loop keeps going.
        while (true) {
            licFile = new File(licDir, String.format("%s-License-%s.bin", hostInfo.hostName, df.format(new Date())));
            if (!licFile.exists()) {
                break;
            }
            // Make sure there is no file already
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Silent. Do nothing
            }
        }

        try {
            FileOutputStream out = new FileOutputStream(licFile);
            try {
                out.write(licBytes);
                logger.debug("Wrote license to file {}", licFile.getAbsolutePath());
            } finally {
                SafeMethods.close(out);
            }
        } catch (IOException ex) {
            throw new Exception("Error while storing license file", ex);
        }
        // The caller uses these keys to find the file and to see that it was downloaded, with
        // delete_on_error marking it for removal if a later step fails.
        ret.setProperty("scanapp.lic.lic_filename", licFile.getAbsolutePath());
        ret.setProperty("scanapp.delete_on_error", "true");
        ret.setProperty("scanapp.is_downloaded_license", "true");
        return ret;
    }

    /**
     * Applies the proxy settings from config to the whole JVM. Unlike downloadLicenseOld, it
     * applies no default port, so the port comes exactly as config gives it. A false
     * useSystemProxy leaves an earlier true setting in place.
     */
    public static void initRemoteLicenseDownload(Config config) throws Exception {
        if (config.useSystemProxy()) {
            logger.debug("Using system proxy settings");
            System.setProperty("java.net.useSystemProxies", "true");
        }

        String proxyHost = config.proxyHost();
        int proxyPort = config.proxyPort();

        if (proxyHost != null && !proxyHost.isEmpty()) {
            logger.debug("Using proxy {}:{}", proxyHost, proxyPort);
            try {
                ProxySelector.setDefault(new Licensing.CustomProxySelector(proxyHost, proxyPort));
            } catch (UnknownHostException ex) {
                throw new Exception("Cannot resolve proxy host " + proxyHost, ex);
            }
        }

        String proxyUser = config.proxyUser();
        String proxyPwd = config.proxyPassword();

        Authenticator.setDefault(new Licensing.ProxyAuthenticator(proxyUser, proxyPwd != null ? proxyPwd.toCharArray() : null));
    }

    /**
     * Synchronized so that the client is created only once. Because execute() blocks inside the
     * lock, concurrent downloads run one at a time. The host info fields are sent as separate
     * query parameters.
     */
    private synchronized static Response<byte[]> callLicSrv(String licSrvUrl, String licenseKey, int version, boolean pullChanges, LicensingHostInfo hostInfo) throws Exception {
        if (licenseAPI == null) {
            licenseAPI = createLicenseDownloadAPI(licSrvUrl);
        }
        return licenseAPI.getLicense(
                licenseKey,
                version,
                pullChanges,
                hostInfo.hostName,
                hostInfo.bindingMac,
                hostInfo.systemVersion,
                hostInfo.primaryIpAddress
        ).execute();
    }

    /**
     * Same naming loop as in downloadLicenseOld: prefix-License-yyyyMMddHHmmss.bin. If that name
     * exists, it waits 500 ms and retries until the name is free.
     */
    private static File generateLicFile(String prefix, File licDir) {
        File licFile;
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        while (true) {
            licFile = new File(licDir, String.format("%s-License-%s.bin", prefix, df.format(new Date())));
            if (!licFile.exists()) {
                break;
            }
            // Make sure there is no file already
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Silent. Do nothing
            }
        }
        return licFile;
    }

    /**
     * Same contract as downloadLicenseOld, but it fetches the bytes over HTTP GET through
     * callLicSrv instead of the SOAP service.
     */
    public static Properties downloadLicenseNew(String licenseKey, final Properties licProps) throws Exception {
        Properties ret = new Properties();

        if (licenseKey == null || licenseKey.isEmpty()) {
            throw new Exception("No value for attribute licenseKey");
        }

        // Adapts the scanapp.proxy.* properties to Config. licenseAdministratorUrl returns null
        // here because the URL is passed straight to callLicSrv.
        initRemoteLicenseDownload(new Config() {

            @Override
            public boolean useSystemProxy() {
                String noSystemProxiesProp = licProps.getProperty("scanapp.proxy.notSystem");
                return noSystemProxiesProp == null || !noSystemProxiesProp.equalsIgnoreCase("true");
            }

            @Override
            public String proxyHost() {
                return licProps.getProperty("scanapp.proxy.host");
            }

            @Override
            public int proxyPort() {
                String proxyPortStr = licProps.getProperty("scanapp.proxy.port");
                if (proxyPortStr != null && !proxyPortStr.isEmpty()) {
                    try {
                        return Integer.parseInt(proxyPortStr);
                    } catch (NumberFormatException ex) {
                        // Rethrown without the original exception attached, with a message naming
                        // the property and its bad value.
                        throw new NumberFormatException(String.format("Invalid value for %s : %s", "scanapp.proxy.port", proxyPortStr));
                    }
                }
                return 80;
            }

            @Override
            public String proxyUser() {
                return licProps.getProperty("scanapp.proxy.user");
            }

            @Override
            public String proxyPassword() {
                return licProps.getProperty("scanapp.proxy.pwd");
            }

            @Override
            public String licenseAdministratorUrl() {
                return null;
            }
        });

        String licSrvUrl = System.getProperty("scanapp.lic.server.url");
        if (licSrvUrl == null) {
            licSrvUrl = licProps.getProperty("scanapp.lic.server.url");
        }

        if (licSrvUrl == null) {
            licSrvUrl = "https://cloud.vendor.example/licensing/LicSrv";
        }

        logger.info("Web Service URL: {}", licSrvUrl);
        LicensingHostInfo hostInfo;
        try {
            hostInfo = Licensing.getHostInfo();
        } catch (LicensingBackend.BindindUniqueIdException ex) {
            throw new Exception("Error while acquiring host information", ex);
        }

        // Version -1 with pullRefresh true asks the server for the license without reference to a
        // version held locally.
        Response<byte[]> response = callLicSrv(licSrvUrl, licenseKey, -1, true, hostInfo);

        //noinspection Duplicates
        if (response.isSuccessful()) {
            byte[] licBytes = response.body();
            if (licBytes == null || licBytes.length == 0) {
                throw new Exception("Invalid response from service");
            }

            File licDir = Licensing.getLicensingDir(licProps);
            if (!licDir.exists()) {
                if (!licDir.mkdirs()) {
                    throw new Exception("Could not create directory " + licDir.getAbsolutePath());
                }
            }
            File licFile = generateLicFile(hostInfo.hostName, licDir);

            try {
                FileOutputStream out = new FileOutputStream(licFile);
                try {
                    out.write(licBytes);
                    logger.debug("Wrote license to file {}", licFile.getAbsolutePath());
                } finally {
                    SafeMethods.close(out);
                }
            } catch (IOException ex) {
                throw new Exception("Error while storing license file", ex);
            }
            ret.setProperty("scanapp.lic.lic_filename", licFile.getAbsolutePath());
            ret.setProperty("scanapp.delete_on_error", "true");
            ret.setProperty("scanapp.is_downloaded_license", "true");
            return ret;
        } else {
            // For a non-2xx reply, only the HTTP reason phrase is reported, and the exception
            // carries it.
            ret.setProperty("lic.acquire.error", response.message());
            throw new Exception("Unable to acquire license with error " + response.message());
        }
    }

    /**
     * Applies no proxy settings of its own, so it relies on whatever initRemoteLicenseDownload or
     * another call has installed. It returns either the file written or, on HTTP 304, the licFile
     * passed in.
     */
    public static File downloadLicenseFile(String licenseKey, int licVersion, boolean pullChanges, Config config, File licDir, File licFile) throws Exception {
        LicensingHostInfo hostInfo = Licensing.getHostInfo();
        Response<byte[]> response = callLicSrv(config.licenseAdministratorUrl(), licenseKey, licVersion, pullChanges, hostInfo);

        if (response.isSuccessful()) {
            byte[] licBytes = response.body();
            // A body that starts with '<' after trimming is treated as an HTML or XML page, not
            // license bytes, even when the HTTP status is a success.
            if (licBytes == null || licBytes.length == 0 || new String(licBytes, StandardCharsets.UTF_8).trim().startsWith("<")) {
                throw new Exception("Invalid response from service");
            }

            // A null licFile gets a fresh timestamped name. A given licFile is overwritten in
            // place.
            if (licFile == null) {
                licFile = generateLicFile(hostInfo.hostName, licDir);
            }
            FileUtils.writeToFile(licFile, licBytes);
            return licFile;
        } else {
            // Http 304 not modified means license hasn't been updated.
            // Return the licFile originally passed in.
            if (response.code() == 304) {
                // On 304 the passed licFile is returned unchanged, so callers checking for updates
                // should pass the existing file.
                logger.debug("License {} is up to date", licFile.getName());
                return licFile;
            } else {
                String errorMsg;
                // The message comes from the HTTP reason phrase if there is one, else from the
                // error body's text, else the word "Empty".
                if (StringUtils.nullOrEmpty(response.message())) {
                    errorMsg = response.errorBody() != null ? response.errorBody().string() : "Empty";
                } else {
                    errorMsg = response.message();
                }
                throw new Exception("Unable to acquire license with error " + errorMsg);
            }
        }
    }

    /**
     * The converter factory returns a converter for every type and reads the whole response body
     * into memory as bytes.
     */
    private static LicenseDownloadAPI createLicenseDownloadAPI(String url) {
        return RetrofitAPI.createAPI(LicenseDownloadAPI.class, url, logger, b ->
                b.addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        return body -> body.bytes();
                    }
                })
        );
    }

    // For testing purposes.
    public static void main(String[] args) throws Exception {
        // Manual run: without the system property it uses the built-in URL. It writes
        // ./licfile.bin in the working directory, or returns it unchanged on 304.
        String licSrvUrl = System.getProperty("scanapp.lic.server.url", "https://www.vendor-net.example/licensing/LicServlet/");

        downloadLicenseFile("licensekey", -1, true, new Config() {
            @Override
            public boolean useSystemProxy() {
                return false;
            }

            @Override
            public String proxyHost() {
                return null;
            }

            @Override
            public int proxyPort() {
                return 0;
            }

            @Override
            public String proxyUser() {
                return null;
            }

            @Override
            public String proxyPassword() {
                return null;
            }

            @Override
            public String licenseAdministratorUrl() {
                return licSrvUrl;
            }
        }, new File("."), new File("./licfile.bin"));
    }
}
