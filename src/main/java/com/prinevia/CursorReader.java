package com.prinevia;

import android.database.Cursor;

import java.util.List;

public class CursorReader extends EntityDaoBase {

    private final Cursor cursor;

    protected CursorReader(EntityMapper entityMapper, Cursor cursor) {
        super(entityMapper);
        this.cursor = cursor;
    }


    /**
     * Every query wraps the one cursor given at construction; no new cursor is opened here.
     */
    public <T> CloseableIterable<T> createQuery(Class<T> classType) {
        EntityAccess<T> access = getDao(classType);
        return new CloseableIterable<>(cursor, access);
    }

    public <T> T getSingle(Class<T> classType) {
        return createQuery(classType).first(false);
    }

    public <T> List<T> getList(Class<T> classType) {
        return createQuery(classType).toList(false);
    }

}
