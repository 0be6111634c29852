/*
 * Reads one entry at programHeaderOffset plus index times programHeaderEntrySize, e.g. 64 + 56 × 1
 * = 120; type is an int at 0, then offset, virtual address and memory size are longs at 8, 16 and
 * 40.
 */
package com.netease.htprotect.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Elf64Section extends ElfFile.ElfSection {
    public Elf64Section(ElfReader elfReader, ElfFile.ElfHeader elfHeader, long index) throws IOException {
        ByteBuffer b8 = ByteBuffer.allocate(8);
        b8.order(elfHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        long position = elfHeader.programHeaderOffset + elfHeader.programHeaderEntrySize * index;
        type = elfReader.readInt(b8, position);
        offset = elfReader.readLong(b8, 8L + position);
        virtualAddress = elfReader.readLong(b8, 16L + position);
        memorySize = elfReader.readLong(b8, position + 40L);
    }
}
