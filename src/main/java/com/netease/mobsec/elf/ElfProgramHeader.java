/*
 * Reads one ELF program-header entry. The entry index is turned into a file position, then type,
 * file offset, virtual address and memory size are read as four-byte values, in the header's byte
 * order.
 */
package com.netease.mobsec.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfProgramHeader extends Elf.ProgramHeader{

    public ElfProgramHeader(ElfReader reader, Elf.Header header, long offset) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(header.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // The offset argument arrives as an entry index, e.g. phoff 52, phentsize 32 and index 2
        // give byte 116.
        offset = header.phoff + offset * header.phentsize;
        type = reader.readWord(buf, offset);
        this.offset = reader.readWord(buf, offset + 4);
        vaddr = reader.readWord(buf, offset + 8);
        // Byte 20 of a 32-bit ELF program header holds the memory size; bytes 12 and 16 are
        // skipped.
        memsz = reader.readWord(buf, offset + 10 * 2);
    }
}
