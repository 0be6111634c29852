/*
 * Decodes the fixed fields of a 32-bit ELF file header through an ElfReader in the given byte
 * order. It also serves as the factory for the 32-bit segment, section and string-table readers,
 * handing each the same reader and this header so they can locate their tables.
 */
package com.netease.htprotect.elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Elf32Header extends ElfFile.ElfHeader {
    private final ElfReader reader;

    public Elf32Header(boolean bigEndian, ElfReader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;
        // One 4-byte scratch buffer carries the byte order into every read; four bytes cover the
        // widest field, since 32-bit table offsets are read as ints.
        ByteBuffer b4 = ByteBuffer.allocate(4);
        b4.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // field offsets follow the 32-bit ELF file header layout
        type = reader.readShort(b4, 0x10L);
        programHeaderOffset = reader.readInt(b4, 0x1cL);
        sectionHeaderOffset = reader.readInt(b4, 0x20L);
        programHeaderEntrySize = reader.readShort(b4, 0x2a);
        programHeaderCount = reader.readShort(b4, 0x2c);
        sectionHeaderEntrySize = reader.readShort(b4, 0x2e);
        sectionHeaderCount = reader.readShort(b4, 0x30);
        sectionStringTableIndex = reader.readShort(b4, 0x32);
    }

    @Override
    public final ElfFile.ElfSegment getSegment(long offset, int index) throws IOException {
        return new Elf32Segment(reader, this, offset, index);
    }

    @Override
    public final ElfFile.ElfSection getSection(long index) throws IOException {
        return new Elf32Section(reader, this, index);
    }

    @Override
    public final ElfFile.ElfStringTable getStringTable() throws IOException {
        return new Elf32StringTable(reader, this);
    }
}
