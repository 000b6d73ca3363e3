/*
 * Pages a channel list into 64-entry blocks, loaded on a worker executor and applied on the main
 * thread. At most eight pages are kept in least-recently-used order, along with the current
 * programme for each loaded index. Callers must stay on the main thread because the maps and sets
 * are not synchronized. A page that fails stays failed until whenLoaded asks for it again, and
 * changed runs after every load or failure.
 */
package de.eldanex.auroratv;

import android.os.Handler;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Main-thread view over future channel pages without materialising a provider list on the UI heap. */
final class UiChannelWindow implements AutoCloseable {
    /**
     * With both limits, at most 512 channels are held at once.
     */
    private static final int PAGE=64;
    private static final int MAX_PAGES=8;
    final List<Channel> source;
    final Guide guide;
    private final Executor worker;
    private final Handler main;
    private final Runnable changed;
    private volatile boolean closed;
    /**
     * Access order lets the get in peek refresh a page; adding a ninth page evicts the least
     * recently used.
     */
    private final Map<Integer,List<Channel>> pages=new LinkedHashMap<Integer,List<Channel>>(8,.75f,true){
        @Override protected boolean removeEldestEntry(Map.Entry<Integer,List<Channel>> entry){return size()>MAX_PAGES;}
    };
    private final Map<Integer,Guide.Programme> programmes=new HashMap<>();
    private final Set<Integer> pending=new HashSet<>(),failed=new HashSet<>();
    private final Map<Integer,List<Consumer<Channel>>> waiting=new HashMap<>();

    UiChannelWindow(List<Channel> source,Guide guide,Executor worker,Handler main,Runnable changed){
        this.source=source;this.guide=guide;this.worker=worker;this.main=main;this.changed=changed;
    }
    /**
     * Index 130 maps to page 128, offset 2. A missing page starts a load and returns null, while a
     * failed page is not retried here.
     */
    Channel peek(int index){
        if(index<0||index>=source.size())return null;
        int start=index/PAGE*PAGE;
        List<Channel> page=pages.get(start);
        if(page==null){request(start);return null;}
        return page.get(index-start);
    }
    Guide.Programme programme(int index){return programmes.get(index);}
    boolean failed(int index){return failed.contains(index/PAGE*PAGE);}
    /**
     * The consumer is queued per index, and the failed mark is cleared so that this explicit
     * request retries. Indices out of range are dropped silently.
     */
    void whenLoaded(int index,Consumer<Channel> consumer){
        Channel channel=peek(index);
        if(channel!=null){consumer.accept(channel);return;}
        if(index<0||index>=source.size())return;
        waiting.computeIfAbsent(index,ignored->new ArrayList<>()).add(consumer);
        int start=index/PAGE*PAGE;
        failed.remove(start);
        request(start);
    }
    private void request(final int start){
        // pending.add returns false when the page is already loading, so each page has at most one
        // load at a time.
        if(closed||failed.contains(start)||!pending.add(start))return;
        worker.execute(()->{
            try{
                List<Channel> values=new ArrayList<>();
                Map<Integer,Guide.Programme> updatedProgrammes=new HashMap<>();
                // The last page may be short: with 100 channels, page 64 covers indices 64..99.
                int end=Math.min(source.size(),start+PAGE);
                for(int index=start;index<end;index++){
                    // A close or interrupt leads to the failure path; after close, that path does
                    // nothing.
                    if(closed||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Seitenabruf beendet.");
                    Channel channel=source.get(index);
                    values.add(channel);
                    updatedProgrammes.put(index,guide.now(channel));
                }
                main.post(()->{
                    if(closed)return;
                    pending.remove(start);
                    pages.put(start,values);
                    programmes.putAll(updatedProgrammes);
                    // Programmes whose page was evicted are pruned, keeping the programme map in
                    // step with the pages.
                    programmes.keySet().removeIf(index->!pages.containsKey(index/PAGE*PAGE));
                    for(int index=start;index<end;index++){
                        List<Consumer<Channel>> tasks=waiting.remove(index);
                        if(tasks!=null)for(Consumer<Channel> task:tasks)task.accept(values.get(index-start));
                    }
                    changed.run();
                });
            }catch(Exception e){
                main.post(()->{
                    if(closed)return;
                    pending.remove(start);
                    failed.add(start);
                    // Waiting consumers for the failed page are discarded and never called.
                    waiting.keySet().removeIf(index->index>=start&&index<start+PAGE);
                    changed.run();
                });
            }
        });
    }
    @Override public void close(){
        // closed is volatile, so the worker loop and posted runnables see it; the map clears still
        // require the main thread.
        closed=true;
        pages.clear();programmes.clear();waiting.clear();
    }
}
