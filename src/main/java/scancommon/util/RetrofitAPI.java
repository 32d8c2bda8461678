package scancommon.util;

import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

import retrofit2.Retrofit;

public class RetrofitAPI {

    /**
     * Builds a Retrofit for the base URL, lets the caller configure its builder (converters and
     * the like), and returns the proxy of the API interface.
     */
    public static <T> T createAPI(Class<T> api, String baseUrl, Logger logger, Consumer<Retrofit.Builder> configurator) {
        logger.debug("Creating {} for {}", api.getSimpleName(), baseUrl);
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        configurator.accept(builder);
        return builder.build().create(api);
    }

}
