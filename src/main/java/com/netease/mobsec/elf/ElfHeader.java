/*
 * Reads the fixed fields of a 32-bit ELF header at their standard byte offsets, in the file's byte
 * order, and builds this layout's dynamic, program-header and section objects, each given the
 * shared reader and this header.
 */
package com.netease.mobsec.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ELF file header with the 32-bit layout.
 */
public class ElfHeader extends Elf.Header{

    private final ElfReader reader;

    public ElfHeader(boolean bigEndian, ElfReader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;

        // One four-byte buffer, ordered once from bigEndian, is reused for every read, since the
        // widest field here is a 32-bit word.
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Offsets follow the ELF32 header: e_type at 16, e_phoff at 28, e_shoff at 32, then
        // e_phentsize through e_shstrndx as half-words from 42 to 50.
        type = reader.readHalf(buf, 16L);
        phoff = reader.readWord(buf, 28L);
        shoff = reader.readWord(buf, 32L);
        phentsize = reader.readHalf(buf, 42L);
        phnum = reader.readHalf(buf, 44L);
        shentsize = reader.readHalf(buf, 46L);
        shnum = reader.readHalf(buf, 48L);
        shstrndx = reader.readHalf(buf, 50L);
    }

    @Override
    public Elf.DynamicStructure getDynamicStructure(long offset, int size) throws IOException {
        return new ElfDynamicStructure(reader, this, offset, size);
    }

    @Override
    public Elf.ProgramHeader getProgramHeader(long offset) throws IOException {
        return new ElfProgramHeader(reader, this, offset);
    }

    @Override
    public Elf.SectionHeader getSectionHeader(int offset) throws IOException {
        return new ElfSection(reader, this, offset);
    }
}
