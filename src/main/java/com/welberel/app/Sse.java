package com.welberel.app;

/**
 * Server-Sent Events framing, and nothing else: it knows {@code event:}
 * and {@code data:} lines, dispatch on the blank line, and that is all.
 * No reconnect and no {@code id:} handling.
 */
final class Sse {

    interface Sink {
        /** Thrown errors are swallowed per event: a malformed event must
         *  not kill the stream. */
        void event(String name, String data) throws Exception;
    }

    private final Sink sink;
    private String name;
    private final StringBuilder data = new StringBuilder();

    Sse(final Sink sink) {
        this.sink = sink;
    }

    /** Feed one already-split line, newline not included. A trailing
     *  {@code \r} (a CRLF stream) is stripped. */
    void line(String s) {
        // Only one trailing \r is removed.
        if (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.isEmpty()) {
            // A block with no data lines dispatches nothing. Its event name is still cleared.
            if (data.length() > 0) {
                try {
                    // "message" is the SSE default name when no event: line was seen.
                    sink.event(name == null ? "message" : name, data.toString());
                } catch (Exception ignored) {
                    // One bad event must not end the stream.
                }
            }
            name = null;
            data.setLength(0);
        } else if (s.startsWith("event:")) {
            // Trimmed on both sides. A later event: line in the same block replaces the earlier
            // one.
            name = s.substring("event:".length()).trim();
        } else if (s.startsWith("data:")) {
            // Several data lines are joined with \n, with no trailing newline. Lines starting with
            // anything else, such as id: or ":", are ignored.
            if (data.length() > 0) data.append('\n');
            // One leading space is optional; strip it, not an arbitrary
            // run of them.
            data.append(s.substring(s.startsWith("data: ") ? "data: ".length() : "data:".length()));
        }
    }
}
