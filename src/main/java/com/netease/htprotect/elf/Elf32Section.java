/*
 * Reads one entry at programHeaderOffset plus index times programHeaderEntrySize, e.g. 52 + 32 × 2
 * = 116, taking type, offset, virtual address and memory size as ints at 0, 4, 8 and 20 from
 * there.
 */
package com.netease.htprotect.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Elf32Section extends ElfFile.ElfSection {
    public Elf32Section(ElfReader elfReader, ElfFile.ElfHeader elfHeader, long index) throws IOException {
        ByteBuffer b4 = ByteBuffer.allocate(4);
        b4.order(elfHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        long position = elfHeader.programHeaderOffset + elfHeader.programHeaderEntrySize * index;
        type = elfReader.readInt(b4, position);
        offset = elfReader.readInt(b4, 4L + position);
        virtualAddress = elfReader.readInt(b4, 8L + position);
        memorySize = elfReader.readInt(b4, 20L + position);
    }
}
