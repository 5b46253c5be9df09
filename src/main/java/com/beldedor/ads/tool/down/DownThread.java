/*
 * Downloads one piece on its own thread. It checks the network through the listener, opens a GET
 * with an optional Range header, and skips ahead when the server sends the whole file. It then
 * copies bytes into the target file at the piece's offset. The listener is the only link back: it
 * hears every written block and a single finish report. stop() only sets a volatile flag, which
 * the copy loop and the final report both check. setListener belongs before run starts, because
 * run reads the field directly.
 */
package com.beldedor.ads.tool.down;

import com.beldedor.ads.tool.AdLog;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one piece: GETs the piece's byte range and writes it into the file at the same
 * offset. Each block written is reported through onThreadDownByte (the listener moves the piece
 * on), and the end, good or bad, through onThreadDownFinish.
 */
public class DownThread implements Runnable {

    public interface IDownListener {
        public boolean isNetConnected();

        public void onThreadDownByte(long bytes, int piecePos);

        /**
         * success is true only when the whole piece was written. code is the HTTP status for a bad
         * answer, or one of the ERROR_ codes.
         */
        public void onThreadDownFinish(boolean success, Exception ex, int code, Piece piece, long time);
    }

    /** No network when the thread started. */
    public static final int ERROR_NO_NETWORK = 1003;
    /** Connection, read or write failed, or the answer ended before the piece did. */
    public static final int ERROR_IO = 1004;

    /**
     * 30 s for connecting and for each read. A server that stays silent longer throws a timeout,
     * and the catch turns that into ERROR_IO.
     */
    private static final int TIMEOUT = 30 * 1000;

    private String url;
    private Piece piece;
    private File saveFile;
    /**
     * Whether the Range header is sent.
     */
    private boolean useRange;
    private IDownListener listener;
    /**
     * volatile, so a stop() from another thread is seen by the copy loop without locking.
     */
    private volatile boolean stopped;

    public DownThread(String url, Piece piece, File saveFile, boolean useRange) {
        this.url = url;
        this.piece = piece;
        this.saveFile = saveFile;
        this.useRange = useRange;
    }

    public void setListener(IDownListener listener) {
        this.listener = listener;
    }

    /**
     * The thread ends after the block it is writing. A stopped thread reports nothing more.
     */
    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        long begin = System.currentTimeMillis();
        boolean ok = false;
        Exception error = null;
        int code = 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // A thread stopped before it ran returns at once. The finally has nothing to close,
            // and no finish is reported.
            if (stopped) {
                return;
            }
            // Without a network no connection is tried. The finish reports ERROR_NO_NETWORK with a
            // null exception.
            if (listener != null && !listener.isNetConnected()) {
                code = ERROR_NO_NETWORK;
            } else {
                // Local copies: piece.start is advanced only through the listener, so the thread
                // tracks its own progress in pos.
                long pos = piece.start;
                long end = piece.end;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                if (useRange) {
                    // Both ends are inclusive, as in HTTP ranges, e.g. piece 0..999 asks for
                    // bytes=0-999, which is 1000 bytes.
                    conn.setRequestProperty("Range", "bytes=" + pos + "-" + end);
                }
                int status = conn.getResponseCode();
                AdLog.logInfoIfDebug("DownThread " + url + " range " + pos + "-" + end + " status: " + status);
                // Any other status is handed back as code together with an IOException naming it.
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                    code = status;
                    error = new IOException("HTTP " + status);
                } else {
                    in = conn.getInputStream();
                    // A 200 answer is the whole file, so the bytes before the piece are skipped.
                    if (status == HttpURLConnection.HTTP_OK) {
                        long toSkip = pos;
                        // skip may return 0 before the stream ends. One byte is then read to tell
                        // whether the stream is over, and that byte counts as skipped. If the
                        // stream ends first, the copy below reads -1 at once and the piece ends
                        // with ERROR_IO.
                        while (toSkip > 0) {
                            long n = in.skip(toSkip);
                            if (n <= 0) {
                                if (in.read() == -1) {
                                    break;
                                }
                                n = 1;
                            }
                            toSkip -= n;
                        }
                    }
                    out = new RandomAccessFile(saveFile, "rw");
                    // Each thread opens its own RandomAccessFile and writes at its piece's offset,
                    // so several threads fill one file without touching each other's ranges.
                    out.seek(pos);
                    byte[] buffer = new byte[8192];
                    while (!stopped && pos <= end) {
                        // Never asks for more than is left, e.g. with 100 bytes to go it reads at
                        // most 100, not 8192, so a 200 answer cannot spill into the next piece.
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, end - pos + 1));
                        if (n == -1) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        pos += n;
                        if (listener != null) {
                            listener.onThreadDownByte(n, piece.pos);
                        }
                    }
                    // pos passes end only after all end - start + 1 bytes were written. A stream
                    // that ended early leaves pos <= end.
                    if (pos > end) {
                        ok = true;
                    } else {
                        code = ERROR_IO;
                        error = new EOFException("piece ended at " + pos + " of " + end);
                    }
                }
            }
        } catch (Exception e) {
            // Failures while connecting, reading or writing all become ERROR_IO, and the cause is
            // kept.
            code = ERROR_IO;
            error = e;
        } finally {
            close(out);
            close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reported after the file is closed, so the listener may read or move it.
        if (!stopped && listener != null) {
            listener.onThreadDownFinish(ok, error, code, piece, System.currentTimeMillis() - begin);
        }
    }

    /**
     * Close errors are dropped, so one failing close does not stop the others.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
