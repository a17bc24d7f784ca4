// Stand-in for WorldEdit 6's BaseBlock: a legacy numeric id with its 4-bit data value.
package com.sk89q.worldedit.blocks;

public class BaseBlock {
    private final int id, data;

    public BaseBlock(int id, int data) {
        this.id = id;
        this.data = data;
    }

    public BaseBlock(BaseBlock other) {
        this(other.id, other.data);
    }

    public int getId() { return id; }

    public int getData() { return data; }

    public boolean isAir() { return id == 0; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseBlock b && b.id == id && b.data == data;
    }

    @Override
    public int hashCode() {
        return id << 4 | data;
    }

    @Override
    public String toString() {
        return id + ":" + data;
    }
}
