/*
 * A one-call factory for Retrofit API proxies over an OkHttp client that reuses the JVM's proxy
 * credentials.
 */
package scancommon.util;

import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

import okhttp3.JavaNetAuthenticator;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class RetrofitAPI {

    /**
     * Builds a Retrofit for the base URL, lets the caller configure its builder (converters and
     * the like), and returns the proxy of the API interface. A proxy's authentication request is
     * answered by the default java.net.Authenticator.
     */
    public static <T> T createAPI(Class<T> api, String baseUrl, Logger logger, Consumer<Retrofit.Builder> configurator) {
        logger.debug("Creating {} for {}", api.getSimpleName(), baseUrl);
        OkHttpClient client = new OkHttpClient.Builder().proxyAuthenticator(new JavaNetAuthenticator()).build();
        // Retrofit requires a base URL that ends in a slash; otherwise baseUrl throws
        // IllegalArgumentException.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl).client(client);
        // The configurator runs before build, so the converters and adapters it adds take effect.
        configurator.accept(builder);
        return builder.build().create(api);
    }

}
