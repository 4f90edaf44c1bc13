/*
 * Issues HTTP GETs and POSTs with HttpURLConnection on a shared pool of daemon threads and parses
 * each response body on that worker thread. Results go through the caller's HandlerWrapper, so
 * callbacks run on its handler and are dropped once it is closed. Most public methods pair a URL
 * with a Parser and go through load, which sorts outcomes into onReady, onTimeout and onError; the
 * AdsWizz and log upload helpers post Runnables instead. downloadString and uploadStringOverGet
 * block the calling thread. All requests share request, which applies the timeouts, sends an
 * optional body and rejects status 400 and above.
 */
package com.mirabex.tunekast3.utils;

import android.net.Uri;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.AdsWizzAdServiceData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** HTTP requests of the app: run on worker threads, parsed there, answered through the caller's HandlerWrapper. */
@Singleton
public class MirabexHttpUtils {
    /**
     * Applied to both the connect timeout and the read timeout; getWideOrbitPreroll passes its own
     * value instead.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Content type of POST bodies sent through the three-argument request, which covers every POST
     * except the log upload.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Turns a response body into the callback's type on the worker thread; whatever it throws is
     * reported through onError.
     */
    private interface Parser<T> {
        T parse(String body) throws Exception;
    }

    /**
     * The cached pool creates threads as requests overlap and reuses idle ones; each thread is a
     * daemon named MirabexHttp.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "MirabexHttp");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Field-injected, so getGeoIpInfo_telize works only on an instance created by the injector.
     */
    @Inject
    private Config config;

    public void getStationProfile(String url, HandlerWrapper h, DataCallback<StationProfile> cb) {
        load(url, TIMEOUT, h, cb, new Parser<StationProfile>() {
            @Override
            public StationProfile parse(String body) throws Exception {
                return new StationProfile(new JSONObject(body));
            }
        });
    }

    public void getCurrentMaster(String url, HandlerWrapper h, DataCallback<CurrentMaster> cb) {
        load(url, TIMEOUT, h, cb, new Parser<CurrentMaster>() {
            @Override
            public CurrentMaster parse(String body) throws Exception {
                return new CurrentMaster(new JSONObject(body));
            }
        });
    }

    public void getRss(String url, HandlerWrapper h, DataCallback<List<RssItem>> cb) {
        load(url, TIMEOUT, h, cb, new Parser<List<RssItem>>() {
            @Override
            public List<RssItem> parse(String body) {
                return RssItem.parse(body);
            }
        });
    }

    public void getWeatherAudio(String url, HandlerWrapper h, DataCallback<JSONObject> cb) {
        getJSONData(url, h, cb);
    }

    public void getJSONData(String url, HandlerWrapper h, DataCallback<JSONObject> cb) {
        load(url, TIMEOUT, h, cb, new Parser<JSONObject>() {
            @Override
            public JSONObject parse(String body) throws Exception {
                return new JSONObject(body);
            }
        });
    }

    public void getSongInfo(String url, HandlerWrapper h, DataCallback<SongInfo> cb) {
        load(url, TIMEOUT, h, cb, new Parser<SongInfo>() {
            @Override
            public SongInfo parse(String body) throws Exception {
                return new SongInfo(new JSONObject(body));
            }
        });
    }

    public void getBreakingNews(String url, HandlerWrapper h, DataCallback<BreakingNews> cb) {
        load(url, TIMEOUT, h, cb, new Parser<BreakingNews>() {
            @Override
            public BreakingNews parse(String body) throws Exception {
                return new BreakingNews(new JSONObject(body));
            }
        });
    }

    public void getPrerollAudio(String url, HandlerWrapper h, DataCallback<PrerollAudio> cb) {
        load(url, TIMEOUT, h, cb, new Parser<PrerollAudio>() {
            @Override
            public PrerollAudio parse(String body) throws Exception {
                return new PrerollAudio(new JSONObject(body));
            }
        });
    }

    /** The config property geoIpUrl names the geo-IP service. */
    public void getGeoIpInfo_telize(HandlerWrapper h, DataCallback<GeoIpInfo> cb) {
        // The URL is looked up in the config on every call.
        load(config.getProperty("geoIpUrl"), TIMEOUT, h, cb, new Parser<GeoIpInfo>() {
            @Override
            public GeoIpInfo parse(String body) throws Exception {
                return new GeoIpInfo(new JSONObject(body));
            }
        });
    }

    public void getWideOrbitPreroll(String baseUrl, String appName, String timeZone, HandlerWrapper h,
                                    DataCallback<WideOrbitPreroll> cb, int timeoutMillis) {
        // Builds baseUrl?app_name=...&tz=..., with both values encoded. With a null timeZone the
        // device zone ID is used, so America/Chicago is sent as tz=America%2FChicago.
        String url = Uri.parse(baseUrl).buildUpon().appendQueryParameter("app_name", appName)
                .appendQueryParameter("tz", timeZone == null ? TimeZone.getDefault().getID() : timeZone).build().toString();
        // The caller's timeoutMillis replaces TIMEOUT for both connect and read.
        load(url, timeoutMillis, h, cb, new Parser<WideOrbitPreroll>() {
            @Override
            public WideOrbitPreroll parse(String body) throws Exception {
                return new WideOrbitPreroll(new JSONObject(body));
            }
        });
    }

    /** Delivers the parsed data, or null when the request or the parsing fails. */
    public void getAdsWizzAdServiceData(final String url, final HandlerWrapper h, final SimpleDataCallback<AdsWizzAdServiceData> cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AdsWizzAdServiceData data = null;
                try {
                    data = new AdsWizzAdServiceData(new JSONObject(request(url, null, TIMEOUT)));
                } catch (Exception e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "AdsWizz data failed: " + url, e);
                }
                // cb is posted in every case and carries null after a failure, so the caller must
                // handle null data. It is dropped only when h is closed.
                cb.setParam(data);
                h.post(cb);
            }
        });
    }

    /** POSTs the file logger's log files as one text body; the answer goes to onSuccess, a failure to onFail. */
    public void uploadLogs(final HandlerWrapper h, final String url, final String user,
                           final RunnableWithParams<UploadAudioResultParser.UploadAudioResult> onSuccess, final Runnable onFail) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // Only a ToFileLoggerNoEncrypt logger contributes files. Otherwise the body
                    // stays empty, but the POST is still sent.
                    Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                    if (log instanceof ToFileLoggerNoEncrypt) {
                        for (File f : ((ToFileLoggerNoEncrypt) log).listLogFiles()) {
                            try (InputStream in = new FileInputStream(f)) {
                                // Each file becomes a header line "===== name =====" followed by
                                // its text and a newline, so two files yield two such blocks in
                                // listing order.
                                body.append("===== ").append(f.getName()).append(" =====\n").append(readAll(in)).append('\n');
                            }
                        }
                    }
                    // user is appended as a query parameter, URL-encoded by Uri.Builder.
                    String target = Uri.parse(url).buildUpon().appendQueryParameter("user", user).build().toString();
                    // Sent as UTF-8 text/plain rather than the form type. The answer is parsed
                    // here on the worker thread, and a parse failure goes to onFail just like a
                    // network error.
                    onSuccess.setParam(new UploadAudioResultParser().parse(request(target, body.toString(), "text/plain; charset=utf-8", TIMEOUT)));
                    h.post(onSuccess);
                } catch (Exception e) {
                    LogFactory.get().e(MirabexHttpUtils.class, "log upload failed", e);
                    h.post(onFail);
                }
            }
        });
    }

    /** Blocking GET of url?name=value&...; the callbacks run on the calling thread. */
    public void uploadStringOverGet(String url, List<Pair> values, RunnableWithParams<String> onSuccess, Runnable onFail) {
        try {
            onSuccess.setParam(request(url + (url.contains("?") ? "&" : "?") + encode(values), null, TIMEOUT));
            onSuccess.run();
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "GET failed: " + url, e);
            // Any failure, including an HTTP status of 400 or more, is logged and reported only
            // through onFail.
            onFail.run();
        }
    }

    /** POSTs the values as an url-encoded form; the answer body goes to cb. */
    public void postForm(String url, List<Pair> values, HandlerWrapper h, final DataCallback<String> cb) {
        try {
            // A non-null form body makes request send a POST, so an empty values list still posts,
            // with an empty body.
            load(url, encode(values), TIMEOUT, h, cb, new Parser<String>() {
                @Override
                public String parse(String body) {
                    return body;
                }
            });
        } catch (final Exception e) {
            // Errors thrown while encoding, before anything is queued, are also delivered on h's
            // handler, so cb gets every outcome the same way.
            h.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(e);
                }
            });
        }
    }

    private static String encode(List<Pair> values) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Pair p : values) {
            // Names and values are URL-encoded as UTF-8, and a null value becomes empty: [(a, "1
            // 2"), (b, null)] gives a=1+2&b=.
            b.append(b.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
        }
        return b.toString();
    }

    /** Blocking GET; null on failure. */
    public static String downloadString(String url) {
        try {
            return request(url, null, TIMEOUT);
        } catch (Exception e) {
            LogFactory.get().e(MirabexHttpUtils.class, "download failed: " + url, e);
            // Null stands for any failure: a malformed URL, a network error, a timeout or a status
            // of 400 or more.
            return null;
        }
    }

    private <T> void load(String url, int timeout, HandlerWrapper h, DataCallback<T> cb, Parser<T> parser) {
        // A null form makes the request a GET.
        load(url, null, timeout, h, cb, parser);
    }

    private <T> void load(final String url, final String form, final int timeout, final HandlerWrapper h,
                          final DataCallback<T> cb, final Parser<T> parser) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Request and parsing both run on the worker thread; only the callback
                    // invocations are posted to h.
                    final T data = parser.parse(request(url, form, timeout));
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onReady(data);
                        }
                    });
                } catch (final SocketTimeoutException e) {
                    // SocketTimeoutException is caught ahead of the general Exception, so connect
                    // and read timeouts reach onTimeout and not onError.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onTimeout(e);
                        }
                    });
                } catch (final Exception e) {
                    // Everything else, including status errors from request and parser exceptions,
                    // goes to onError.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(e);
                        }
                    });
                }
            }
        });
    }

    private static String request(String url, String body, int timeout) throws Exception {
        return request(url, body, FORM, timeout);
    }

    /** GET, or POST of body (of content type type) when not null; the answer body, IOException on HTTP errors. */
    private static String request(String url, String body, String type, int timeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The value bounds connecting and each single read separately, not the whole transfer.
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            // A non-null body turns the request into a POST with the given content type. The body
            // is written before getResponseCode, which sends the request and waits for the status.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // A status of 400 or above becomes an IOException naming the code and the URL.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // Runs on success and on every exception, releasing the connection either way.
            c.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads 8 KB chunks until the end of the stream. The bytes are decoded as UTF-8 only once
        // at the end, so characters split across chunk boundaries stay intact.
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }
}
