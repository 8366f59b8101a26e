package com.teltatra.tup.tars;

/**
 * A Tars struct: its fields are written and read by tag. Subclasses keep a no-argument
 * constructor, which newInit uses to make fresh instances while decoding.
 */
public abstract class TarsStruct {

    public abstract void writeTo(TarsOutputStream os);

    public abstract void readFrom(TarsInputStream is);

    public TarsStruct newInit() {
        try {
            java.lang.reflect.Constructor<? extends TarsStruct> ctor = getClass().getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + getClass().getName(), e);
        }
    }
}
