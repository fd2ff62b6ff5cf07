package com.google.crypto.tink.shaded.protobuf;

import java.util.RandomAccess;

public abstract class x extends b_2 implements RandomAccess, Z_2 {
    public abstract void f(int index);

    public abstract void g(int index);
}
