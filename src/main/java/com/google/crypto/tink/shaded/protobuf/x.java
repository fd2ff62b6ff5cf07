/*
 * An abstract random-access protobuf list whose subclasses implement f and g, each taking an
 * index.
 */
package com.google.crypto.tink.shaded.protobuf;

import java.util.RandomAccess;

public abstract class x extends AbstractProtobufList implements RandomAccess, PrimitiveNonBoxingCollection {
    public abstract void f(int index);

    public abstract void g(int index);
}
