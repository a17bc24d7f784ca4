// Stand-in for WorldEdit 7's BlockType: a block id, its properties and every state it can take.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.registry.NamespacedRegistry;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.registry.BlockMaterial;

import java.util.Comparator;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BlockType {

    public static final NamespacedRegistry<BlockType> REGISTRY = new NamespacedRegistry<>();

    static {
        BlockDefinitions.register();
    }

    private final String id;
    private final List<Property<?>> properties;
    private final int[] strides;
    private final BlockState[] states;
    private final BlockState defaultState;
    private final BlockMaterial material;

    /** Builds all states up front, so equal states are one object. */
    BlockType(String id, List<Property<?>> properties, Map<Property<?>, Object> defaults, boolean air) {
        // Properties, states and the air flag come from BlockDefinitions here, not from the
        // platform's block registry as in WorldEdit.
        this.id = id;
        this.properties = properties.stream().sorted(Comparator.comparing(Property::getName)).toList();
        this.material = new BlockMaterial(air);
        strides = new int[this.properties.size()];
        int count = 1;
        for (int i = 0; i < strides.length; i++) {
            strides[i] = count;
            count *= this.properties.get(i).getValues().size();
        }
        states = new BlockState[count];
        for (int index = 0; index < count; index++) {
            Map<Property<?>, Object> values = new LinkedHashMap<>();
            StringBuilder text = new StringBuilder(id);
            for (int i = 0; i < strides.length; i++) {
                Property<?> p = this.properties.get(i);
                Object v = p.getValues().get(index / strides[i] % p.getValues().size());
                values.put(p, v);
                text.append(i == 0 ? '[' : ',').append(p.getName()).append('=').append(v);
            }
            states[index] = new BlockState(this, index, Collections.unmodifiableMap(values),
                    strides.length == 0 ? id : text.append(']').toString());
        }
        int def = 0;
        for (int i = 0; i < strides.length; i++) {
            Property<?> p = this.properties.get(i);
            def += p.getValues().indexOf(defaults.get(p)) * strides[i];
        }
        defaultState = states[def];
        REGISTRY.register(id, this);
    }

    BlockState state(int index, Property<?> property, Object value) {
        int i = properties.indexOf(property);
        int to = property.getValues().indexOf(value);
        if (i < 0 || to < 0) {
            throw new IllegalArgumentException(id + " has no " + property + "=" + value);
        }
        int from = index / strides[i] % property.getValues().size();
        return states[index + (to - from) * strides[i]];
    }

    public String getId() {
        return id;
    }

    public BlockState getDefaultState() {
        return defaultState;
    }

    /** Alphabetical by name. */
    public List<Property<?>> getProperties() {
        return properties;
    }

    public Property<?> getProperty(String name) {
        // This stub gives null for an unknown property name. WorldEdit's getProperty throws
        // IllegalArgumentException instead.
        for (Property<?> p : properties) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public BlockMaterial getMaterial() {
        return material;
    }

    @Override
    public String toString() {
        return id;
    }
}
