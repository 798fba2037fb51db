/*
 * Wraps a Cupboard CursorCompartment so callers can map a cursor's rows to entity objects as an
 * iterable, a single object or a list.
 */
package com.prinevia;

import android.database.Cursor;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CursorCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

public class CursorReader extends CursorCompartment {

    private final Cursor cursor;

    protected CursorReader(Cupboard entityMapper, Cursor cursor) {
        super(entityMapper, cursor);
        this.cursor = cursor;
    }


    public <T> QueryResultIterable<T> createQuery(Class<T> classType) {
        return iterate(classType);
    }

    public <T> T getSingle(Class<T> classType) {
        // Both helpers pass false to Cupboard's get and list, so the cursor is left open and its
        // lifetime stays with the caller.
        return createQuery(classType).get(false);
    }

    public <T> List<T> getList(Class<T> classType) {
        return createQuery(classType).list(false);
    }

}
