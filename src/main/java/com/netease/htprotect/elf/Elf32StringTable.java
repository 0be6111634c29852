/*
 * Reads a single int, the sh_info word of section header entry 0, in the file's byte order; with
 * sectionHeaderOffset 0x1000 the read lands at 0x101C.
 */
package com.netease.htprotect.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Elf32StringTable extends ElfFile.ElfStringTable {
    public Elf32StringTable(ElfReader elfReader, ElfFile.ElfHeader elfHeader) throws IOException {
        ByteBuffer b4 = ByteBuffer.allocate(4);
        b4.order(elfHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // word at offset 28 of the first section header entry
        info = elfReader.readInt(b4, elfHeader.sectionHeaderOffset + elfHeader.sectionHeaderEntrySize * 0 + 28);
    }
}
