package me.velralor.minecraftaibuilder.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading the mask and block pattern languages without deciding what any name means.
 *
 * <p>Top-level splitting finds the separators that are not inside square or curly brackets.
 */
public final class BlockSyntax {

    private BlockSyntax() {
    }

    /** A leading weight such as {@code 30%} or {@code 12.5%}. */
    private static final Pattern WEIGHT = Pattern.compile("^\\d+(\\.\\d+)?%");

    /** A bare block name, optionally followed by a bracketed state. */
    private static final Pattern PLAIN_BLOCK = Pattern.compile("^[A-Za-z_][A-Za-z0-9_:]*(\\[.*)?$");

    /**
     * One element of a pattern or mask, split into its prefix (an optional weight followed by any
     * of {@code !}, {@code >} and {@code <}) and the body that follows it.
     */
    public record Token(String prefix, String body) {

        /** Whether the body is a plain block name, optionally with a state. */
        public boolean plainBlock() {
            // matches() needs the whole body to fit; a body starting with a digit, '#' or '{' is
            // not a plain block.
            return PLAIN_BLOCK.matcher(body).matches();
        }
    }

    /**
     * Splits at top-level separators.
     *
     * <p>A separator inside square or curly brackets does not split. A stray closing bracket
     * cannot send the depth negative.
     */
    public static List<String> splitTopLevel(String s, char sep) {
        List<String> out = new ArrayList<>();
        // Square and curly brackets share one depth counter, so mismatched kinds still balance
        // each other.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                // Clamped at zero so an extra ']' early on does not hide later top-level
                // separators.
                depth = Math.max(0, depth - 1);
            } else if (c == sep && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The tail is always added, so an empty input gives one empty string and a trailing
        // separator gives a trailing empty string.
        out.add(s.substring(start));
        return out;
    }

    /**
     * Splits on top-level commas and separates each non-blank token's prefix from its body.
     */
    public static List<Token> tokens(String patternOrMask) {
        List<Token> out = new ArrayList<>();
        for (String raw : splitTopLevel(patternOrMask, ',')) {
            String t = raw.trim();
            if (t.isEmpty()) {
                continue;
            }
            int start = 0;
            Matcher weight = WEIGHT.matcher(t);
            // The weight may only come first; "30%!stone" gives prefix "30%!" and body "stone".
            if (weight.find()) {
                start = weight.end();
            }
            // Any mix and count of '!', '>' and '<' after the weight is taken into the prefix.
            while (start < t.length()
                && (t.charAt(start) == '!' || t.charAt(start) == '>' || t.charAt(start) == '<')) {
                start++;
            }
            out.add(new Token(t.substring(0, start), t.substring(start)));
        }
        return out;
    }

    /**
     * Whitespace-separated top-level components of a mask. Blank components are dropped so extra
     * spaces never produce an empty component.
     */
    public static List<String> maskComponents(String mask) {
        List<String> out = new ArrayList<>();
        // Spaces inside brackets do not split, so "stone[a=b, c=d]" stays one component.
        for (String c : splitTopLevel(mask, ' ')) {
            if (!c.isBlank()) {
                out.add(c.trim());
            }
        }
        return out;
    }
}
