/*
 * Downloads one DownloadInfo to its save path, tracking progress in a PieceStore and running one
 * DownThread per unfinished piece on worker threads. startInBackground creates or reloads the
 * store and then startThreads posts the threads. The threads report through onThreadDownByte,
 * which updates progress, saves the store about once a second and computes speed, and through
 * onThreadDownFinish, which reports the result and tells the queue via onDownEnd. pause and stop
 * halt the threads and save the store so a later start resumes from the saved offsets, while the
 * stopped and finished flags make late thread callbacks return early.
 */
package com.beldedor.ads.tool.down;

import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;

import java.io.File;
import java.util.Vector;

public class DownTask implements DownThread.IDownListener{
    /**
     * Implemented by the owning queue: a network check, and the notice that this task has ended so
     * the next one can start.
     */
    protected interface DownQueueCallback
    {
      public boolean isNetConnected();
      public void onDownEnd();
    }


	protected DownQueueCallback queueCallback;
    protected DownloadInfo info;

    /**
     * Set once a result is reported; later onThreadDownFinish calls return at once.
     */
    private boolean finished;
    private File saveFile;
    /**
     * Progress record for this url and save path; null until startInBackground runs and again
     * after stop().
     */
    private PieceStore pieceStore;
    private Vector<DownThread> threads = new Vector<DownThread>(); 
    private long startTime;
    /**
     * Bytes received since resetSpeed, the numerator of the reported speed.
     */
    private long bytesInWindow;
    private long contentLength = 0;
    private long downloaded = 0;
    private static boolean started = false;
    
    private boolean stopped;

    public DownTask(DownloadInfo info){
	    	this.info = info;
	    	this.stopped = false;
    	}
    private void notifyReceive(long currentBytes, long totalBytes, long bytesPerSecond)
    {
    	if(this.info != null && this.info.callback != null)
        {
          this.info.callback.onReceive(currentBytes, totalBytes, bytesPerSecond);
        }
    }
    
    /**
     * Sets stopped before stopping every thread so their late callbacks return early, then either
     * deletes the record and partial file or saves the record for resuming; lastSaveTime is reset
     * so the next save interval starts fresh.
     */
    private void stopThreads(boolean delCache)
    {
      if(this.threads != null)
      {
        this.stopped = true;
        for (DownThread t : this.threads) {
            t.stop();
        }
           
        if(this.pieceStore != null)
        {
          lastSaveTime = 0;
          if(delCache)
          {
            this.pieceStore.delete();
            if(saveFile != null && saveFile.exists())
              saveFile.delete();
          }
          else
          {
            
             this.pieceStore.save();
          }
        }
        this.threads.clear();
           
        
      }
    }
    /**
     * The loop runs once with i = 0, so a length of 1000 gives one piece 0 spanning bytes 0 to
     * 999.
     */
    private void initPieces(long length)
    {
      this.pieceStore.setLength(length);
      long size = length / 1;
      long start = 0;
      long end = 0;
      for(int i = 0; i < 1; i++)
      {
        if(i < 0)
          end = start + size - 1;
        else
          end = length - 1;
        this.pieceStore.addPiece(start, end, i);
        start += size;
      }
    }
    
    /**
     * reset speed 
     */
    private void resetSpeed(){
       this.startTime = System.currentTimeMillis();
       this.bytesInWindow = 0;
    }
    private void startThreads()
    {
      this.saveFile = new File(this.info.savePath);
      if (!saveFile.exists() && !saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();

	}

      
      int pieceCount = this.pieceStore.getPieceCount();
      if (pieceCount > 0) {
          Vector<DownThread> newThreads = new Vector<DownThread>();
          Piece piece;
          long st;
          long ed;
          DownThread thread;
          long span;
            // Each piece is read by index from the store and becomes a thread that writes into
            // saveFile and reports back to this task.
            for (int i = 0; i < pieceCount; i++) {
                piece = pieceStore.getPiece(i);
                st = piece.start;
                ed = piece.end;

                // 如果已经下完毕，则不需添加该线程
                span = ed - st;
                // A piece whose start is past its end (nothing left) gets no thread.
                if (span >= 0) {

                    thread = new DownThread(this.info.url, piece, this.saveFile,true);
                    thread.setListener(this);
                    newThreads.add(thread);
                } else {
                    AdLog.logInfoIfDebug("ActivitPiece size : " + span + ",start:" + st + ",end:" + ed);
                }
            }

            // 启动下载线程在这里启动
            for (int i = newThreads.size() - 1; i >= 0; --i) {
                AdSdkUtils.postWorker(newThreads.get(i));
            }

            this.threads = newThreads;
            // With nothing left to fetch (a size of 0) no thread runs, so the end is reported here.
            if (newThreads.isEmpty()) {
                // Piece 0 is passed because onThreadDownFinish logs the piece's start and end.
                onThreadDownFinish(true, null, 0, pieceStore.getPiece(0), 0);
            }
        }

    }
    private void notifySuccess()
    {
      if(this.info != null && this.info.callback != null)
      {
        this.info.callback.onDownSuccess(this.info);
      }
    }
    /**
     * Resumes after a pause using the store already in memory: a complete store is deleted and
     * success reported; otherwise progress restarts from the saved count. With no store, as after
     * stop(), it reloads from disk through startInBackground; errors use code 1001.
     */
    void start(){
    		try {
				this.stopped = false;
				this.finished = false;

				if (this.pieceStore != null) {
					if (this.pieceStore.isFinished()) {
						this.pieceStore.delete();
						notifySuccess();
						if (queueCallback != null) {
							queueCallback.onDownEnd();
						}
					} else {
						contentLength = this.pieceStore.getLength();
						downloaded = this.pieceStore.getDownloaded();

						resetSpeed();
						notifyReceive(downloaded, contentLength, 0);
						startThreads();
					}
				} else {
					startInBackground();
				}
			} catch (Exception e) {
				e.printStackTrace();
				notifyFail(e, 1001);
			}
    }
    protected void notifyFail(final Exception e, final int errorCode)
    {
      if(this.info != null && this.info.callback != null)
      {
        this.info.callback.onDownFail(e,errorCode, this.info);
      }
      
    }

    /**
     * With no saved record the total comes from info.fileSize, one piece is laid out and the
     * record is saved before any thread starts, so an interrupted download can resume. A saved
     * record is resumed, or reported as a success if already complete; errors use code 1002.
     */
    void startInBackground(){
    	
	    AdSdkUtils.postWorker(new Runnable() {

	        @Override
			public void run() {
	  	    		AdLog.logInfoIfDebug("startDown: " + info.url);
	    				stopped = false;
	    				finished = false;
	    				pieceStore = new PieceStore(info.url, info.savePath);
	    				downloaded = 0;
	    				if (!pieceStore.fileExists) {
						try {
							contentLength = info.fileSize;
							AdLog.logInfoIfDebug("set contentLength by fileSize: " + contentLength);
							resetSpeed();
							notifyReceive(downloaded, contentLength, 0);
							initPieces(contentLength);
							lastSaveTime = 0;
							pieceStore.save();
							startThreads();
						} catch (Exception e) {
							e.printStackTrace();
							notifyFail(e, 1002);
						}
					} else {
						try {
							contentLength = pieceStore.getLength();
							downloaded = pieceStore.getDownloaded();
							if (pieceStore.isFinished()) {
								pieceStore.delete();

								notifySuccess();
								if (queueCallback != null) {
									queueCallback.onDownEnd();
								}
							} else {
								resetSpeed();
								notifyReceive(downloaded, contentLength, 0);
								startThreads();
							}
						} catch (Exception e) {
							e.printStackTrace();
							notifyFail(e, 1002);
						}
	    				}

	    		}

		
	    });
    	}
    protected void pause(){
      this.stopThreads(false);
    	}
    
    public boolean isStopped()
    {
      return this.stopped;
    }
    
     /**
      * Clearing queueCallback stops onDownEnd calls and makes isNetConnected return true; a null
      * pieceStore makes onThreadDownByte ignore bytes and start() reload from disk.
      */
     protected void stop(){
       try {
	           this.pause();
		         this.queueCallback = null;
		         this.pieceStore = null;
		     }catch (Exception e){
			   e.printStackTrace();
		    }

    	}
  
    @Override
    public boolean isNetConnected()
    {
      if(this.queueCallback != null)
       return this.queueCallback.isNetConnected();
      else
        return true;
    }

    /**
     * Static, so every DownTask shares one save clock; 0 means no interval has started.
     */
    private static long lastSaveTime = 0;
   
    @Override
    public synchronized void onThreadDownByte(long bytes, int piecePos)
    {
       try {
		if(this.stopped)
      		return;
		   
      DownQueue.DownCallback cb = this.info.callback;
      if(this.pieceStore == null)
      		return;
        this.pieceStore.addBytes(bytes,piecePos);
      this.downloaded = this.pieceStore.getDownloaded();
    
     // The first call only records the time; afterwards the store is written at most once per 1000
     // ms, keeping the resume point within about a second.
     if(lastSaveTime == 0)
            	lastSaveTime = System.currentTimeMillis();
    	else if(System.currentTimeMillis() - lastSaveTime >= 1000){
		lastSaveTime = System.currentTimeMillis();
      	this.pieceStore.save();
		AdLog.logInfoIfDebug("onThreadDownByte() savePieceRecoard: ");
        }
      	this.bytesInWindow += bytes;
      long speed = 0;
      if(this.startTime > 0)
    	speed = (this.bytesInWindow * 1000) / (System.currentTimeMillis() - this.startTime);
      else
    	this.startTime = System.currentTimeMillis();
           
      if(cb != null)
        cb.onReceive(this.downloaded, this.contentLength, speed);
		   
       } catch (Exception e) {
      	e.printStackTrace();
      	}
   }
   
    
    @Override
    public synchronized void onThreadDownFinish(boolean success, Exception ex ,int code,final Piece piece,long time)
	{
		if (this.finished) // the result was already handled
			return;
		AdLog.logInfoIfDebug("onThreadDownFinish r: " + success +", stoped :"+this.stopped +" st:" + piece.start+",ed:"+piece.end);
		if (this.stopped)
			return;
		// A failed piece saves progress, pauses all threads with the record kept, and reports the
		// failure.
		if (!success) {
			this.finished = true;
			this.pieceStore.save();
			this.pause();
	
			this.notifyFail(ex, code);
			// The queue moves on only when the network is connected, so while offline the next
			// entry is not started.
			if (this.isNetConnected()) {
			if (queueCallback != null) {
				queueCallback.onDownEnd();
			}
		  }
			return;
		}
	
		if (!pieceStore.isFinished()) {
		}
		
		AdLog.logInfoIfDebug("onThreadDownFinish success,len:" + pieceStore.getLength() + ",rc:" + pieceStore.getDownloaded()+", r: "+pieceStore.isFinished());
		// Marking finished before deleting the record and reporting makes success reach the
		// callback once.
		this.finished = true;
		this.pieceStore.delete();
	
		this.notifySuccess();
		if (this.queueCallback != null) {
			this.queueCallback.onDownEnd();
		}
		return;
	}

}
