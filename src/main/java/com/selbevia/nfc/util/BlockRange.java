/*
 * Holds an inclusive range of block numbers and derives its block and byte counts, at 4 bytes per
 * block.
 */
package com.selbevia.nfc.util;

public class BlockRange {
    private final int startBlock;
    private final int endBlock;

    public BlockRange(int singleBlock) {
        this.startBlock = singleBlock;
        this.endBlock = singleBlock;
    }

    public BlockRange(int startBlock, int endBlock) {
        this.startBlock = startBlock;
        this.endBlock = endBlock;
    }

    public int getStartBlock() {
        return startBlock;
    }

    public int getEndBlock() {
        return endBlock;
    }

    /**
     * Both ends are counted: blocks 0x04 to 0x07 give 4 blocks and 16 bytes.
     */
    public int getBlockCount() {
        return endBlock - startBlock + 1;
    }

    public int getTotalBytes() {
        return getBlockCount() * 4; // Each block is 4 bytes
    }

    @Override
    public String toString() {
        // A single block prints as 0x05; a range prints as 0x04-0x07.
        if (startBlock == endBlock) {
            return String.format("0x%02X", startBlock);
        } else {
            return String.format("0x%02X-0x%02X", startBlock, endBlock);
        }
    }
}
