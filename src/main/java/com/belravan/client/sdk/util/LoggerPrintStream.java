/*
 * Turns text printed through this PrintStream into logger debug calls, one per line: the inner
 * stream gathers bytes until a newline, decodes them as UTF-8 and passes the text to the logger's
 * d method. Carriage returns are dropped, so "ok\r\n" logs "ok", and a flush logs any pending
 * partial line.
 */
package com.belravan.client.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * A PrintStream that sends each printed line to a Logger at debug level, for example the debug
 * output of a state machine.
 */
public class LoggerPrintStream extends PrintStream {

    public LoggerPrintStream(Logger logger) {
        super(new LineOutputStream(logger), true);
    }

    private static final class LineOutputStream extends OutputStream {

        private final Logger logger;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineOutputStream(Logger logger) {
            this.logger = logger;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                emit();
            } else if (b != '\r') {
                // Bytes are kept raw and decoded only per line, so a multibyte UTF-8 character
                // split across writes stays whole.
                line.write(b);
            }
        }

        @Override
        public synchronized void flush() {
            // An empty buffer logs nothing, so a flush right after a newline adds no blank entry.
            if (line.size() > 0) {
                emit();
            }
        }

        private void emit() {
            logger.d(new String(line.toByteArray(), StandardCharsets.UTF_8));
            line.reset();
        }
    }
}
