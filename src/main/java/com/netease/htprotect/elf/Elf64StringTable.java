/*
 * Reads the sh_info word of section header entry 0 as an int, in the 8-byte buffer's byte order;
 * with sectionHeaderOffset 0x2000 the read lands at 0x202C.
 */
package com.netease.htprotect.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Elf64StringTable extends ElfFile.ElfStringTable {
    public Elf64StringTable(ElfReader elfReader, ElfFile.ElfHeader elfHeader) throws IOException {
        ByteBuffer b8 = ByteBuffer.allocate(8);
        b8.order(elfHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // word at offset 44 of the first section header entry
        info = elfReader.readInt(b8, elfHeader.sectionHeaderOffset + elfHeader.sectionHeaderEntrySize * 0 + 44);
    }
}
