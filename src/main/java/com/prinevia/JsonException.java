package com.prinevia;

/** A JSON text that can't be read, or a key missing or of another type: unchecked. */
public class JsonException extends RuntimeException {

    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
