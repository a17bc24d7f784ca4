// Stand-in for WorldEdit 6's pattern, mask and block factories: each turns user input into its kind.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

@FunctionalInterface
public interface InputFactory<T> {
    T parseFromInput(String input, ParserContext context) throws InputParseException;
}
