/*
 * A mutable range record that PieceStore saves and that PieceStore.addBytes advances under
 * PieceStore's lock. It has no locking of its own.
 */
package com.beldedor.ads.tool.down;

/**
 * A byte range of the file, both ends inclusive. start moves forward as bytes arrive, so
 * start..end is always what is still missing; e.g. 0..999 with 400 bytes written is 400..999.
 */
public class Piece {
    public long start;
    public long end;
    /**
     * Index of this piece in its PieceStore.
     */
    public int pos;

    public Piece(long start, long end, int pos) {
        this.start = start;
        this.end = end;
        this.pos = pos;
    }
}
