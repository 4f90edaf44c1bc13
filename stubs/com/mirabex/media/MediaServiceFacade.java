// Stand-in for the media library's MediaServiceFacade: plays audio in-process through android.media.MediaPlayer.
package com.mirabex.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.HandlerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * States: 0 stopped, 1 playing, 2 buffering, 3 paused. Every change goes out as a MediaPlayerService action on
 * LocalBroadcastManager with "context"; stops add "stop_context" (the caller's value, or STOP_COMPLETED /
 * STOP_ERROR) and "native_position" (ms).
 */
@Singleton
public class MediaServiceFacade {

    public static final int STOP_COMPLETED = 1;
    /** Stop context of audio that gives way to the next one played. */
    public static final int STOP_GIVE_WAY = 2;
    public static final int STOP_ERROR = 3;
    public static final String ERROR_ACTION = "com.mirabex.tunekast3.errorNotifyStop";

    private Context appContext;
    private volatile HandlerWrapper handler;
    private boolean ready;
    private final List<Object[]> pending = new ArrayList<>();
    private volatile MediaPlayer player;
    private volatile boolean prepared;
    private StreamBuffer stream;
    private volatile int state;
    private volatile int context;
    private volatile String url;
    private String episodeAudioUrl;
    private boolean triton;
    private volatile int lastPosition;

    public void initialize(Context ctx, HandlerWrapper handlerWrapper, boolean useOldPlayer) {
        appContext = ctx.getApplicationContext();
        handler = handlerWrapper;
        ready = true;
        for (Object[] p : pending) {
            ((HandlerWrapper) p[1]).post((Runnable) p[0]);
        }
        pending.clear();
    }

    public boolean isReady() {
        return ready;
    }

    public void isReadyAsync(Runnable onReady, HandlerWrapper handlerWrapper) {
        if (ready) {
            handlerWrapper.post(onReady);
        } else {
            pending.add(new Object[]{onReady, handlerWrapper});
        }
    }

    public boolean isServiceAccessorExist() {
        return ready;
    }

    public void restartService() {
        release(true);
        state = 0;
        ready = appContext != null;
    }

    public void onDestroy() {
        release(true);
        state = 0;
        ready = false;
        handler = null;
    }

    public void setServiceStartContext(int startContext) {
        if (state == 0) {
            context = startContext;
        }
    }

    public int getState() {
        return state;
    }

    public int getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public String getEpisodeAudioUrl() {
        return episodeAudioUrl;
    }

    public void setEpisodeAudioUrl(String episodeAudioUrl) {
        this.episodeAudioUrl = episodeAudioUrl;
    }

    public void playNative(String title, String audioUrl, int position, int playContext, boolean ad) {
        halt(STOP_GIVE_WAY, false);
        release(false);
        lastPosition = position;
        context = playContext;
        url = audioUrl;
        triton = false;
        state = 2;
        send(intent(MediaPlayerService.BUFFERING_NATIVE_ACTION));
        startPlayer(audioUrl, null, position);
    }

    /** Starts downloading the stream into its buffer without playing, so a following play() starts sooner. */
    public void prepareStream(List<String> urls) {
        if (urls.isEmpty() || stream != null && (stream.playWanted || stream.urls.equals(urls))) {
            return;
        }
        if (stream != null) {
            stream.cancel();
        }
        stream = startStream(urls);
    }

    public void play(ArrayList<String> urls, int playContext, boolean notify, boolean useTriton, String mountKey,
                     String broadcasterKey, String stationNameKey, int passUrlKey) {
        halt(STOP_GIVE_WAY, false);
        release(false);
        context = playContext;
        triton = useTriton;
        if (urls.isEmpty()) {
            state = 0;
            send(new Intent(ERROR_ACTION).putExtra("context", playContext));
            return;
        }
        if (stream == null || !stream.urls.equals(urls)) {
            if (stream != null) {
                stream.cancel();
            }
            stream = startStream(urls);
        }
        url = urls.get(0);
        lastPosition = 0;
        state = 2;
        send(intent(action(MediaPlayerService.BUFFERING_NATIVE_ACTION, MediaPlayerService.BUFFERING_TRITON_ACTION)));
        stream.requestPlay();
    }

    public void pauseNative(boolean fromUser) {
        if (state == 1 && prepared) {
            player.pause();
            state = 3;
            send(intent(action(MediaPlayerService.PAUSE_NATIVE_ACTION, MediaPlayerService.PAUSE_TRITON_ACTION))
                    .putExtra("native_position", getNativePosition()));
        }
    }

    public void resumeNative(boolean fromUser) {
        if (state == 3 && prepared) {
            player.start();
            state = 1;
            send(intent(action(MediaPlayerService.RESUME_NATIVE_ACTION, MediaPlayerService.RESUME_TRITON_ACTION)));
        }
    }

    public void seekNative(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /** Stops whatever plays; a stream that is only being prepared is kept, to follow the pre-roll or news. */
    public void stopNative(boolean fromUser) {
        halt(0, false);
    }

    /** Stops whatever plays and drops a prepared stream, so that a later play does not start with stale audio. */
    public void stopNative(int stopContext, boolean fromUser) {
        halt(stopContext, true);
    }

    /** Stops the radio (stream, its pre-roll or news) and drops the prepared stream. */
    public void stop(boolean fromUser) {
        stop(0, fromUser, triton);
    }

    public void stop(int stopContext, boolean fromUser, boolean useTriton) {
        if (MediaPlayerService.isRadioContext(context)) {
            halt(stopContext, true);
        }
    }

    public int getNativePosition() {
        MediaPlayer p = player;
        try {
            return p != null && prepared ? p.getCurrentPosition() : lastPosition;
        } catch (IllegalStateException e) {
            return lastPosition;
        }
    }

    public int getNativeDuration() {
        MediaPlayer p = player;
        return p != null && prepared ? p.getDuration() : 0;
    }

    private String action(String nativeAction, String tritonAction) {
        return triton ? tritonAction : nativeAction;
    }

    private Intent intent(String action) {
        return new Intent(action).putExtra("context", context);
    }

    private void send(Intent intent) {
        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    private void onMain(Runnable r) {
        HandlerWrapper h = handler;
        if (h != null) {
            h.post(r);
        }
    }

    private void halt(int stopContext, boolean dropPrepared) {
        if (state == 0) {
            if (dropPrepared) {
                release(true);
            }
            return;
        }
        int position = getNativePosition();
        release(dropPrepared);
        state = 0;
        send(intent(action(MediaPlayerService.STOP_NATIVE_ACTION, MediaPlayerService.STOP_TRITON_ACTION))
                .putExtra("stop_context", stopContext).putExtra("native_position", position));
    }

    private void release(boolean dropPrepared) {
        if (stream != null && (dropPrepared || stream.playWanted)) {
            stream.cancel();
            stream = null;
        }
        MediaPlayer p = player;
        if (p != null) {
            lastPosition = getNativePosition();
            player = null;
            prepared = false;
            p.release();
        }
    }

    private void startPlayer(String path, MediaDataSource source, final int position) {
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        prepared = false;
        mp.setOnPreparedListener(m -> {
            if (m == player) {
                prepared = true;
                if (position > 0) {
                    m.seekTo(position);
                }
                m.start();
                state = 1;
                send(intent(action(MediaPlayerService.START_NATIVE_ACTION, MediaPlayerService.START_TRITON_ACTION)));
            }
        });
        mp.setOnCompletionListener(m -> {
            if (m == player) {
                halt(STOP_COMPLETED, false);
            }
        });
        mp.setOnErrorListener((m, what, extra) -> {
            if (m == player) {
                halt(STOP_ERROR, false);
            }
            return true;
        });
        mp.setOnBufferingUpdateListener((m, percent) -> {
            if (m == player) {
                send(intent(MediaPlayerService.BUFFER_UPDATE_ACTION).putExtra(MediaPlayerService.BUFFER_PERCENT, percent));
            }
        });
        try {
            if (source != null) {
                mp.setDataSource(source);
            } else {
                mp.setDataSource(path);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            halt(STOP_ERROR, false);
        }
    }

    private StreamBuffer startStream(List<String> urls) {
        StreamBuffer s = new StreamBuffer(urls);
        new Thread(s, "StreamBuffer").start();
        return s;
    }

    private int kb(SharedPreferences prefs, int key, int values) {
        String small = appContext.getResources().getStringArray(values)[0];
        return Integer.parseInt(prefs.getString(appContext.getString(key), small)) * 1024;
    }

    /**
     * Ring buffer fed from the stream URL on a worker thread and read by MediaPlayer. Playback starts once
     * "start play" KB are in; when the buffer ("total" KB) is full, downloading waits until less than
     * "resume download" KB remain unplayed. A dropped connection reconnects (RECONNECTED_STREAM_ACTION).
     */
    private final class StreamBuffer extends MediaDataSource implements Runnable {
        final List<String> urls;
        final byte[] ring;
        final int startBytes;
        final int resumeBytes;
        long written;
        long readPos;
        boolean eof;
        volatile boolean cancelled;
        volatile boolean playWanted;
        boolean started;
        boolean reconnect;
        int percent = -1;

        StreamBuffer(List<String> urls) {
            this.urls = new ArrayList<>(urls);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            ring = new byte[kb(prefs, R.string.pref_total_buffer_size, R.array.total_buffer_size_values)];
            startBytes = Math.min(ring.length, kb(prefs, R.string.pref_buffer_start_play, R.array.buffer_start_play_values));
            resumeBytes = kb(prefs, R.string.pref_buffer_resume_download, R.array.buffer_resume_download_values);
        }

        @Override
        public void run() {
            int failures = 0;
            for (int i = 0; !cancelled && failures < urls.size(); i++) {
                long before = written;
                try {
                    load(urls.get(i % urls.size()));
                    break;
                } catch (Exception e) {
                    if (written > before) {
                        failures = 0;
                        reconnect = true;
                    } else {
                        failures++;
                    }
                }
            }
            if (cancelled) {
                return;
            }
            synchronized (this) {
                eof = true;
                notifyAll();
                if (written == 0) {
                    onMain(this::fail);
                    return;
                }
            }
            checkStart();
        }

        private void load(String address) throws IOException, InterruptedException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            try (InputStream in = c.getInputStream()) {
                if (playWanted) {
                    url = address;
                }
                if (reconnect) {
                    reconnect = false;
                    onMain(() -> {
                        if (stream == this && playWanted) {
                            send(intent(MediaPlayerService.RECONNECTED_STREAM_ACTION));
                        }
                    });
                }
                byte[] b = new byte[4096];
                for (int n; !cancelled && (n = in.read(b)) > 0; ) {
                    put(b, n);
                    report();
                    checkStart();
                }
            } finally {
                c.disconnect();
            }
        }

        private synchronized void put(byte[] b, int n) throws InterruptedException {
            if (written + n - readPos > ring.length) {
                while (!cancelled && (written - readPos > resumeBytes || written + n - readPos > ring.length)) {
                    wait();
                }
            }
            for (int k = 0; k < n; k++) {
                ring[(int) ((written + k) % ring.length)] = b[k];
            }
            written += n;
            notifyAll();
        }

        synchronized void requestPlay() {
            playWanted = true;
            report();
            checkStart();
        }

        private synchronized void report() {
            int p = (int) Math.min(100, written * 100 / startBytes);
            if (playWanted && !started && p != percent) {
                percent = p;
                onMain(() -> {
                    if (stream == this) {
                        send(intent(MediaPlayerService.STREAM_BUFERRING_ACTION).putExtra(MediaPlayerService.BUFFER_PERCENT, p));
                    }
                });
            }
        }

        private synchronized void checkStart() {
            if (playWanted && !started && (eof || written >= startBytes)) {
                started = true;
                onMain(() -> {
                    if (stream == this && state == 2) {
                        startPlayer(null, this, 0);
                    }
                });
            }
        }

        private void fail() {
            if (stream == this) {
                stream = null;
                if (playWanted) {
                    state = 0;
                    send(new Intent(ERROR_ACTION).putExtra("context", context));
                }
            }
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            try {
                while (!cancelled && !eof && position >= written) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (cancelled || position >= written || position < written - ring.length) {
                return -1;
            }
            int n = (int) Math.min(size, written - position);
            for (int k = 0; k < n; k++) {
                buffer[offset + k] = ring[(int) ((position + k) % ring.length)];
            }
            readPos = Math.max(readPos, position + n);
            notifyAll();
            return n;
        }

        @Override
        public long getSize() {
            return -1;
        }

        @Override
        public void close() {
            cancel();
        }
    }
}
