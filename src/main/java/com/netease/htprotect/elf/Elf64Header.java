/*
 * Decodes the fixed fields of a 64-bit ELF file header through an ElfReader in the given byte
 * order. It also serves as the factory for the 64-bit segment, section and string-table readers,
 * passing each the same reader and this header so they can find their tables.
 */
package com.netease.htprotect.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Elf64Header extends ElfFile.ElfHeader {
    private final ElfReader reader;

    public Elf64Header(boolean bigEndian, ElfReader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;
        // Eight bytes fit the 64-bit table offsets read with readLong at 32 and 40; the same
        // buffer and byte order serve the shorter reads.
        ByteBuffer b8 = ByteBuffer.allocate(8);
        b8.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // field offsets follow the 64-bit ELF file header layout
        type = reader.readShort(b8, 16);
        programHeaderOffset = reader.readLong(b8, 32);
        sectionHeaderOffset = reader.readLong(b8, 40);
        programHeaderEntrySize = reader.readShort(b8, 54);
        programHeaderCount = reader.readShort(b8, 56);
        sectionHeaderEntrySize = reader.readShort(b8, 58);
        sectionHeaderCount = reader.readShort(b8, 60);
        sectionStringTableIndex = reader.readShort(b8, 62);
    }

    @Override
    public final ElfFile.ElfSegment getSegment(long offset, int index) throws IOException {
        return new Elf64Segment(reader, this, offset, index);
    }

    @Override
    public final ElfFile.ElfSection getSection(long index) throws IOException {
        return new Elf64Section(reader, this, index);
    }

    @Override
    public final ElfFile.ElfStringTable getStringTable() throws IOException {
        return new Elf64StringTable(reader, this);
    }
}
