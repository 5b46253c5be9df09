/*
 * Keeps the piece list of one download and persists it so a later run can resume. The constructor
 * either loads a matching record, or starts empty and deletes any leftover file. A new download
 * then needs setLength and addPiece calls; addBytes follows as blocks land, and save writes
 * progress out. Every method after construction locks the instance, so several download threads
 * can report at once.
 */
package com.beldedor.ads.tool.down;

import com.beldedor.ads.tool.AdLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The pieces of one download and their progress, kept in a record file beside the download
 * (savePath + ".piece") so a stopped download resumes where it was.
 *
 * The record is plain text: the url, the file length, then one "start end pos" line per piece.
 */
public class PieceStore {

    private static final String SUFFIX = ".piece";

    /**
     * True when a record for this url and path was found (and the partial file beside it), so
     * the pieces were loaded from it and the download resumes.
     */
    public boolean fileExists;

    private String url;
    private File saveFile;
    private File recordFile;
    private long length;
    private ArrayList<Piece> pieces = new ArrayList<Piece>();

    /**
     * Loads the record of this url and path if there is one. Otherwise the download starts anew,
     * so a file already at savePath is removed: it is not one this record can resume.
     */
    public PieceStore(String url, String savePath) {
        this.url = url;
        this.saveFile = new File(savePath);
        this.recordFile = new File(savePath + SUFFIX);
        // All three must hold. A record without its partial file, or a partial file without a
        // record, is not resumed. load runs last, so it is skipped when either file is missing.
        fileExists = recordFile.exists() && saveFile.exists() && load();
        if (!fileExists) {
            // Clears pieces a failed load may already have added, e.g. the lines before a bad one,
            // so a new download never starts on a partial list.
            pieces.clear();
            length = 0;
            if (saveFile.exists()) {
                saveFile.delete();
            }
        }
    }

    /**
     * False when the record is of another url or cannot be read.
     */
    private boolean load() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(recordFile), "UTF-8"));
            // An empty file (readLine gives null) or a record of another url fails this test and
            // is refused.
            if (!url.equals(reader.readLine())) {
                return false;
            }
            // A missing length line makes readLine give null, and trim then throws; the catch
            // turns that into false.
            length = Long.parseLong(reader.readLine().trim());
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // Lines are split on single spaces, e.g. "400 999 0" is start 400, end 999, pos 0.
                // A line with fewer than three parts throws and fails the whole load.
                String[] parts = line.split(" ");
                pieces.add(new Piece(Long.parseLong(parts[0]), Long.parseLong(parts[1]), Integer.parseInt(parts[2])));
            }
            // A record with no piece lines counts as unreadable.
            return !pieces.isEmpty();
        } catch (Exception e) {
            AdLog.logInfoIfDebug("PieceStore load: " + e.getMessage());
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rewrites the whole record from the current pieces, in the format load reads. The lock keeps
     * addBytes from changing a piece midway through. Errors are only logged.
     */
    public synchronized void save() {
        Writer writer = null;
        try {
            File parent = recordFile.getParentFile();
            // Creates the record's folder first, because FileOutputStream does not create missing
            // directories.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            StringBuilder sb = new StringBuilder();
            sb.append(url).append('\n').append(length).append('\n');
            for (Piece p : pieces) {
                sb.append(p.start).append(' ').append(p.end).append(' ').append(p.pos).append('\n');
            }
            writer = new OutputStreamWriter(new FileOutputStream(recordFile), "UTF-8");
            writer.write(sb.toString());
        } catch (Exception e) {
            AdLog.logInfoIfDebug("PieceStore save: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Removes the record only; the downloaded file stays.
     */
    public synchronized void delete() {
        if (recordFile.exists()) {
            recordFile.delete();
        }
    }

    public synchronized void setLength(long length) {
        this.length = length;
    }

    public synchronized long getLength() {
        return length;
    }

    public synchronized void addPiece(long start, long end, int pos) {
        pieces.add(new Piece(start, end, pos));
    }

    public synchronized int getPieceCount() {
        return pieces.size();
    }

    public synchronized Piece getPiece(int index) {
        return pieces.get(index);
    }

    /**
     * Moves the start of the piece at pos forward by the bytes just written.
     */
    public synchronized void addBytes(long bytes, int pos) {
        // Matches on the pos field, not the list index. An unknown pos changes nothing.
        for (Piece p : pieces) {
            if (p.pos == pos) {
                p.start += bytes;
                return;
            }
        }
    }

    /**
     * The length less what the pieces still miss, e.g. length 1000 with one piece at 400..999
     * gives 400.
     */
    public synchronized long getDownloaded() {
        long missing = 0;
        for (Piece p : pieces) {
            // A finished piece has start = end + 1 and adds 0. The check also keeps a start pushed
            // further than that from adding a negative count.
            if (p.end >= p.start) {
                missing += p.end - p.start + 1;
            }
        }
        return length - missing;
    }

    public synchronized boolean isFinished() {
        // True once nothing is missing. With length 0 and no pieces it is already true.
        return getDownloaded() >= length;
    }
}
