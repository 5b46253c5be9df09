/*
 * Keeps a first-in first-out list of download requests and runs them one at a time through a
 * DownTask. start() creates a task for the oldest entry, and the task calls back onDownEnd when it
 * ends, which launches the next pending entry unless the queue is stopped. Requests for a url that
 * is already pending are dropped, and a request for the url being downloaded replaces the running
 * task's info. The pending list is guarded by its own monitor, while start() and the task
 * callbacks lock the queue itself.
 */
package com.beldedor.ads.tool.down;

import android.text.TextUtils;

import com.beldedor.ads.BeldedorBaseSdk;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.DefaultConfigAsset;

import java.util.ArrayList;

public class DownQueue implements DownTask.DownQueueCallback{

	/**
	 * Results reported for each DownloadInfo by its task: progress with bytes per second, success,
	 * or failure with an error code.
	 */
	public interface DownCallback{
      public void onReceive(long completed,long total,long bytesPerSec);
      public void onDownSuccess(DownloadInfo info);
      public void onDownFail(Exception e,int errorCode,DownloadInfo info);
    }
    
    /**
     * Pending requests in arrival order; index 0 is taken next, and every access locks this list.
     */
    private ArrayList<DownloadInfo> pending = new ArrayList<DownloadInfo>(4);
    /**
     * Task downloading now, or null between downloads, so at most one download runs per queue.
     */
    private DownTask currentTask = null;
    private boolean stopped;
    
    /**
     * Removes and returns the oldest entry; on an empty list remove(0) throws, so callers check
     * the size first (start() checks size > 0, onDownEnd checks hasPending()).
     */
    private DownloadInfo takePending(){
       synchronized (pending) {
         return pending.remove(0);
    }
    }
    /**
     * Adding url A twice keeps only the first entry, with its save path and callback; exceptions
     * such as a null info are printed and swallowed.
     */
    private void enqueue(DownloadInfo info){
        try {
			String url = info.url;
			synchronized (pending) {
				for (int i = pending.size() - 1; i >= 0; --i) {
					DownloadInfo p = pending.get(i);
					if (p != null && p.url != null && p.url.equals(url))
						return;
				}
				pending.add(info);
			}
        }catch (Exception e){
			e.printStackTrace();
        }
       
    }
   /**
    * Does nothing on an empty list. With no task it builds one for the oldest entry and runs it on
    * a worker; a stopped task is restarted in place from its saved progress; a running task is
    * left alone and the rest wait for onDownEnd.
    */
   public synchronized void start()
    {

        int size = 0;

        synchronized (pending){
            size = pending.size();
        }
   	    AdLog.logInfoIfDebug("===start down queue=== size: " + size);
    	if(size > 0)
    	{
    	  stopped = false;
          if(currentTask == null)
          {
            currentTask = new DownTask(takePending());
            currentTask.queueCallback = this;
            currentTask.startInBackground();
           
          }
          else if(currentTask.isStopped())
          {
            currentTask.queueCallback = this;
            currentTask.start();
          }
    	}
    }
   
   public void add(DownloadInfo info)
    {
      if(TextUtils.isEmpty(info.url) || TextUtils.isEmpty(info.savePath))
      {
        throw new IllegalArgumentException("The url or savepath is null or empty.");
      }
      
      // A request for the url already downloading becomes that task's info, so later callbacks
      // reach the new caller instead of a second download being queued.
      if(currentTask == null || currentTask.info == null)
      {
        enqueue(info);
      }
      else
      {
        if(info.url.equals(currentTask.info.url))
        {
          currentTask.info = info;
        }
        else
        {
          enqueue(info);
        }
      }
   }
   
   /**
    * Removes every queued entry with this url and stops the download of it that is running.
    */
   public void cancel(String url){

		try{
			synchronized (pending) {
				for (int i = pending.size() - 1; i >= 0; --i) {
					DownloadInfo p = pending.get(i);
					if (p != null && p.url != null) {
						if (p.url.equals(url)) {
							pending.remove(i);
						}
					}
				}
				// The cancelled task gets its queue callback cleared by stop(), so it never calls
				// onDownEnd and the next pending entry waits for a later start().
				if (currentTask != null && currentTask.info != null && url.equals(currentTask.info.url)) {
					currentTask.stop();
					currentTask = null;
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}
   }
   
   public void addAndStart(DownloadInfo info){
    	add(info);
	    start();
    }
   
   public boolean hasPending(){
        synchronized (pending) {
           return pending.size() > 0;
        }
    }
    
    @Override
    public synchronized boolean isNetConnected()
    {
      return DefaultConfigAsset.isNetworkConnected(BeldedorBaseSdk.getContext());
    }
    
    /**
     * Clears the finished task first so start() can create a fresh one; the next entry is launched
     * only while not stopped and something is pending.
     */
    @Override
    public synchronized void onDownEnd(){
      currentTask = null;
      if(!stopped && hasPending())
      {
        currentTask = new DownTask(takePending());
        currentTask.queueCallback = this;
        currentTask.startInBackground();
      }
    } 
}
