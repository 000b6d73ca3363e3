/*
 * Serves TVmaze metadata by returning cached data first and refreshing it in the background. Each
 * get reads the vault-backed cache on the single disk thread and emits any cached text right away.
 * It starts a network fetch only when nothing is cached or the entry is past its TTL, and no
 * retryAt lies in the future. Requests for the same path share one Flight on the single network
 * thread. The flights map and closed flag are guarded by the repository monitor. All results reach
 * listeners through the main handler, which rechecks closed and per-watch cancellation.
 * Series-to-show mappings and a size-capped cache also live in the vault.
 */
package de.eldanex.auroratv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvMazeRepository implements AutoCloseable {
    /**
     * Milliseconds per hour; ttl multiplies the configured hours by it, so 6 hours becomes
     * 21,600,000 ms.
     */
    static final long HOUR=3_600_000L;
    /**
     * Transport and Cache are the seams the second constructor takes, so the network and the store
     * can be replaced.
     */
    interface Transport{String get(String path)throws Exception;}
    interface Cache{JSONObject read(String path)throws Exception;void write(String path,JSONObject value)throws Exception;}
    interface Decoder<T>{T decode(String text)throws Exception;}
    interface Listener{void result(String data,String status);}
    interface Subscription{void cancel();}
    /**
     * One listener registration; cancelled is volatile because the cancel lambda may set it on any
     * thread while the disk and main threads read it.
     */
    private static final class Watch{final Listener listener;volatile boolean cancelled;Watch(Listener listener){this.listener=listener;}}
    /**
     * One in-progress fetch per path; watchers is only touched under the repository monitor, and
     * task stays null if submit is rejected.
     */
    private static final class Flight{final RequestScope scope=new RequestScope();final List<Watch> watchers=new ArrayList<>();Future<?> task;}
    /**
     * Threads are daemons and lower their own priority inside the thread before running the task.
     */
    static ThreadFactory background(final String name){
        return r->{final Thread t=new Thread(()->{android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);r.run();},name);t.setDaemon(true);return t;};
    }
    /**
     * The single disk thread serializes every cache and vault access made by this class.
     */
    private final ExecutorService disk=Executors.newSingleThreadExecutor(background("Aurora-TVmaze-cache"));
    /**
     * One network thread with a queue of 32: a further waiting fetch is rejected, and get reports
     * it as busy.
     */
    private final ThreadPoolExecutor network=new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<>(32),background("Aurora-TVmaze-network"));
    private final Map<String,Flight> flights=new HashMap<>();
    private final Vault vault;
    private final Cache cache;
    private final Transport transport;
    private final SharedPreferences settings;
    final Handler main;
    private boolean closed;

    TvMazeRepository(final Context context,Vault vault){
        this(vault,new DiskCache(context,vault),new TvMazeClient(),
                context.getSharedPreferences("tvmaze",Context.MODE_PRIVATE),new Handler(Looper.getMainLooper()));
    }
    TvMazeRepository(Vault vault,Cache cache,Transport transport,SharedPreferences settings,Handler main){
        this.vault=vault;
        this.cache=cache;
        this.transport=transport;
        this.settings=settings;
        this.main=main;
    }

    /** Decodes cached and fresh responses on the disk thread and delivers them on the main thread. */
    <T> Subscription parsed(final String path,final Decoder<T> decoder,final BiConsumer<T,String> consumer){
        final AtomicBoolean cancelled=new AtomicBoolean();
        final Subscription subscription=get(path,(data,status)->{
            try{
                disk.execute(()->{
                    if(cancelled.get())return;
                    T value=null;
                    if(data!=null)try{if(!data.isEmpty()&&!data.equals("null"))value=decoder.decode(data);}catch(Exception ignored){}
                    final T result=value;
                    main.post(()->{
                        synchronized(TvMazeRepository.this){if(closed)return;}
                        if(!cancelled.get())consumer.accept(result,status);
                    });
                });
            }catch(RejectedExecutionException ignored){}
        });
        // The local flag drops decodes and posts already queued, and the inner cancel detaches the
        // watch.
        return()->{cancelled.set(true);subscription.cancel();};
    }

    /**
     * An invalid title is reported synchronously to the consumer with a null list, and a no-op
     * subscription is returned.
     */
    Subscription searchShows(final String title,final BiConsumer<List<TvMaze.Show>,String> consumer){
        try{return parsed(searchPath(title),TvMaze::search,consumer);}
        catch(Exception e){consumer.accept(null,AppText.text("ui.please_enter_only_a_series_title"));return()->{};}
    }

    /**
     * Empty results ("[]" or "null") use negative_hours (default 6). Otherwise searches use 24, a
     * single show 6 and anything else 24. For example "/shows/82" gives 6*HOUR, but
     * "/shows/82/episodes" fails the full-string match and uses episode_hours.
     */
    long ttl(final String path,final boolean empty){
        final long hours=empty ? settings.getLong("negative_hours",6L) :
                path.startsWith("/search") ? settings.getLong("search_hours",24L) :
                        path.matches("/shows/\\d+") ? settings.getLong("show_hours",6L) : settings.getLong("episode_hours",24L);
        return hours*HOUR;
    }

    /**
     * After trimming, it rejects lengths outside 2..120, any "://" or "@", and case-insensitive
     * credential-style "key=" text across lines. "  Lost " becomes "/search/shows?q=Lost"; spaces
     * encode as "+".
     */
    static String searchPath(final String title)throws Exception{
        final String normalized=title.trim();
        if(normalized.length()<2||normalized.length()>120||normalized.contains("://")||
                normalized.contains("@")||normalized.matches("(?is).*(password|token|username)=.*"))
            throw new IOException(AppText.text("ui.please_enter_only_a_series_title_9520e5"));
        return "/search/shows?q="+URLEncoder.encode(normalized,StandardCharsets.UTF_8.name());
    }

    Subscription search(final String title,final Listener listener){
        try{return get(searchPath(title),listener);}
        catch(Exception e){listener.result(null,AppText.text("ui.please_enter_a_series_title"));return()->{};}
    }

    /**
     * A cache hit within its TTL ends the request after one emit. Otherwise the watch joins or
     * starts a Flight. The returned lambda detaches it, and when the last watcher leaves, it
     * cancels the fetch.
     */
    Subscription get(final String path,final Listener listener){
        final Watch watch=new Watch(listener);
        synchronized(this){if(closed)return()->{};}
        disk.execute(()->{
            if(watch.cancelled)return;
            JSONObject wrapper=null;
            // A failed read counts as a cache miss.
            try{wrapper=cache.read(path);}catch(Exception ignored){}
            final String cached=wrapper==null ? null : TvMaze.string(wrapper,"data");
            final long now=System.currentTimeMillis();
            if(cached!=null&&!cached.isEmpty()){
                emit(watch,cached,"Cache");
                final boolean empty=cached.equals("[]")||cached.equals("null");
                // Example: a show cached 3 hours ago with a 6-hour TTL returns here without
                // touching the network.
                if(now-wrapper.optLong("fetched")<ttl(path,empty))return;
            }
            // During backoff the cached text is emitted again with a paused status; a stale entry
            // therefore reaches the listener twice, and a missing one arrives as null.
            if(wrapper!=null&&wrapper.optLong("retryAt")>now)
                emit(watch,cached,AppText.text("ui.offline_refresh_paused_cache_remains_available"));
            else synchronized(TvMazeRepository.this){
                // Rechecked under the monitor because close or cancel may have run since the disk
                // task was queued.
                if(closed||watch.cancelled)return;
                final Flight existing=flights.get(path);
                // A joining watcher receives the result of the fetch already running for this
                // path.
                if(existing!=null)existing.watchers.add(watch);
                else{
                    final Flight flight=new Flight();
                    flight.watchers.add(watch);
                    flights.put(path,flight);
                    try{
                        final JSONObject current=wrapper;
                        // The current wrapper is passed on so that a failed fetch can keep the old
                        // data and copy it into the retry record.
                        flight.task=network.submit(()->flight.scope.run(()->fetch(path,flight,current)));
                    }catch(RejectedExecutionException busy){
                        // Undoes the registration so a later request can try again, and reports
                        // busy along with any cached text.
                        flights.remove(path);
                        emit(watch,cached,AppText.text("ui.metadata_busy_open_again_later"));
                    }
                }
            }
        });
        return()->{
            watch.cancelled=true;
            synchronized(TvMazeRepository.this){
                final Flight flight=flights.get(path);
                if(flight!=null){
                    flight.watchers.remove(watch);
                    if(flight.watchers.isEmpty()){
                        flights.remove(path);
                        flight.scope.close();
                        if(flight.task!=null)flight.task.cancel(true);
                        // purge removes cancelled futures from the bounded queue, freeing their
                        // slots.
                        network.purge();
                    }
                }
            }
        };
    }

    /**
     * Runs on the network thread inside the flight's scope. On success the validated text is
     * cached with a fetched time. On failure the previous data is kept, and a retryAt is stored.
     */
    private void fetch(final String path,final Flight flight,final JSONObject current){
        String data=current==null ? null : TvMaze.string(current,"data");
        String status;
        try{
            final String fresh=transport.get(path);
            validate(path,fresh);
            data=fresh;
            final JSONObject wrapper=new JSONObject().put("version",1).put("data",data)
                    .put("fetched",System.currentTimeMillis())
                    .put("source","https://www.tvmaze.com/api")
                    .put("license","https://creativecommons.org/licenses/by-sa/4.0/");
            cache.write(path,wrapper);
            status=data.equals("[]")||data.equals("null") ? AppText.text("ui.no_metadata_available") : "TVmaze · aktuell";
        }catch(Exception e){
            // Interruption comes from cancel(true) in the cancel lambda or close, so the fetch
            // ends without writing or emitting.
            if(Thread.currentThread().isInterrupted())return;
            status=AppText.text("ui.offline_refresh_failed_existing_data_remains_available");
            try{
                final JSONObject retry=current==null ? new JSONObject() : new JSONObject(current.toString());
                // The server delay wins only if longer: a 3,600,000 ms retryDelay waits an hour,
                // while 60,000 ms is raised to 900,000 ms.
                final long delay=e instanceof TvMazeClient.HttpFailure ?
                        Math.max(15*60_000L,((TvMazeClient.HttpFailure) e).retryDelay) : 15*60_000L;
                // Clamps instead of letting the sum wrap to a negative time.
                final long retryAt=delay>Long.MAX_VALUE-System.currentTimeMillis() ? Long.MAX_VALUE :
                        System.currentTimeMillis()+delay;
                // The copy keeps the earlier data and fetched fields, so later gets still serve
                // the cached text.
                cache.write(path,retry.put("retryAt",retryAt));
            }catch(Exception ignored){}
        }
        final List<Watch> recipients;
        // Results are dropped if this flight was already removed by cancellation or close. The
        // watchers are copied under the lock and notified outside it.
        synchronized(this){if(flights.get(path)!=flight)return;flights.remove(path);recipients=new ArrayList<>(flight.watchers);}
        for(final Watch watch:recipients)emit(watch,data,status);
    }

    /**
     * Throws on a malformed body so that it is neither cached nor emitted. The literal "null"
     * passes as an empty result, show and lookup paths must parse as a Show, searches must parse
     * through TvMaze.search, and anything else must be a JSON array.
     */
    static void validate(final String path,final String data)throws Exception{
        if(data.equals("null"))return;
        if(path.matches("/shows/\\d+")||path.startsWith("/lookup/"))new TvMaze.Show(new JSONObject(data));
        else if(path.startsWith("/search/"))TvMaze.search(data);
        else new JSONArray(data);
    }
    /**
     * Both checks run at delivery time, so a cancel or close after posting still suppresses the
     * callback.
     */
    private void emit(final Watch watch,final String data,final String status){
        main.post(()->{
            synchronized(this){if(closed)return;}
            if(!watch.cancelled)watch.listener.result(data,status);
        });
    }

    /**
     * Reads the cached show regardless of its TTL; a miss or any parse failure delivers null on
     * main.
     */
    void cached(final String path,final Consumer<TvMaze.Show> consumer){
        disk.execute(()->{TvMaze.Show show=null;try{final JSONObject wrapper=cache.read(path);
            if(wrapper!=null)show=new TvMaze.Show(new JSONObject(TvMaze.string(wrapper,"data")));}catch(Exception ignored){}
            final TvMaze.Show result=show;
            main.post(()->{
                synchronized(this){if(closed)return;}
                consumer.accept(result);
            });
        });
    }
    /**
     * An empty vault entry or a parse failure delivers null.
     */
    void mapping(final String provider,final String seriesId,final Consumer<JSONObject> consumer){
        disk.execute(()->{JSONObject value=null;try{final String text=vault.read(mappingName(provider,seriesId));
            if(!text.isEmpty())value=new JSONObject(text);}catch(Exception ignored){}
            final JSONObject result=value;
            main.post(()->{
                synchronized(this){if(closed)return;}
                consumer.accept(result);
            });
        });
    }
    /**
     * A manual mapping always overwrites. An automatic one is written only where no entry exists,
     * or the existing entry is neither manual nor suppressed. A showId of zero or less records a
     * suppression, and the consumer learns whether anything was written.
     */
    void map(final String provider,final ChannelStore.Series series,final int showId,final String method,
             final double confidence,final boolean manual,final Consumer<Boolean> consumer){
        disk.execute(()->{
            boolean written=false;
            try{
                final String key=mappingName(provider,series.id);
                final String current=vault.read(key);
                final JSONObject old=current.isEmpty() ? null : new JSONObject(current);
                if(manual||old==null||(!old.optBoolean("manual")&&!old.optBoolean("suppressed"))){
                    vault.write(key,new JSONObject().put("version",1).put("profile",provider)
                            .put("localSeriesId",series.id).put("providerId",series.providerId)
                            .put("tvmazeId",showId).put("method",method).put("confidence",confidence)
                            .put("manual",manual).put("suppressed",showId<=0)
                            .put("updated",System.currentTimeMillis()).toString());
                    written=true;
                }
            }catch(Exception ignored){}
            final boolean result=written;
            main.post(()->consumer.accept(result));
        });
    }
    /**
     * Hashing provider and series id gives a fixed 64-hex-character file name.
     */
    private static String mappingName(final String provider,final String seriesId){return "tvmaze-map-"+hash(provider+"|"+seriesId)+".enc";}

    private static final class DiskCache implements Cache{
        private final Context context;
        private final Vault vault;
        DiskCache(final Context context,final Vault vault){this.context=context.getApplicationContext();this.vault=vault;}
        private String name(final String path){return "tvmaze-cache-"+hash(path)+".enc";}
        /**
         * Touching the file's modification time makes write's eviction order least-recently-used;
         * an empty vault value means a miss.
         */
        @Override public synchronized JSONObject read(final String path)throws Exception{
            final File file=new File(context.getFilesDir(),name(path));
            final String value=vault.read(name(path));
            if(value.isEmpty())return null;
            file.setLastModified(System.currentTimeMillis());
            return new JSONObject(value);
        }
        /**
         * After each write, the oldest files by modification time are removed until at most 128
         * remain and they total at most 32 MiB. With 130 small files, the two oldest go.
         */
        @Override public synchronized void write(final String path,final JSONObject value)throws Exception{
            vault.write(name(path),value.toString());
            final File[] files=context.getFilesDir().listFiles((dir,entry)->entry.startsWith("tvmaze-cache-")&&entry.endsWith(".enc"));
            // listFiles returns null when the directory cannot be listed, and eviction is then
            // skipped.
            if(files==null)return;
            Arrays.sort(files,Comparator.comparingLong(File::lastModified));
            long size=0;for(final File file:files)size+=file.length();
            int count=files.length;
            for(final File file:files){
                if(size<=32*1024*1024L&&count<=128)break;
                size-=file.length();
                count--;
                vault.remove(file.getName());
            }
        }
    }

    static String hash(final String value){try{final MessageDigest digest=MessageDigest.getInstance("SHA-256");final StringBuilder builder=new StringBuilder();
        // Masking with 255 makes negative bytes print as two lowercase hex digits.
        for(final byte item:digest.digest(value.getBytes(StandardCharsets.UTF_8)))builder.append(String.format(Locale.ROOT,"%02x",item&255));
        return builder.toString();}catch(Exception e){throw new IllegalStateException(e);}}

    /**
     * closed is set under the monitor so that pending posts and disk tasks see it. The flights are
     * cancelled and cleared, and the executors are shut down outside the lock, discarding queued
     * work.
     */
    @Override public void close(){
        synchronized(this){
            closed=true;
            for(final Flight flight:flights.values()){
                flight.scope.close();
                if(flight.task!=null)flight.task.cancel(true);
            }
            flights.clear();
        }
        disk.shutdownNow();
        network.shutdownNow();
    }
}
