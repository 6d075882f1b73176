/*
 * Pairs a Type, passed through a_2.a, with the raw class that a_2.b derives from it and a hash
 * cached at construction, while equality and toString delegate to a_2 on the stored type.
 */
package com.google.gson.c;

import com.bralevo.lib.util.Preconditions;
import com.google.gson.b.a_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class a<T> {
    private int c;
    private Type b;
    private Class<? super T> a_3;

    protected a() {
        // A plain Class superclass means no type argument was supplied, so construction fails.
        Type superclass = getClass().getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        this.b = a_2.a(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        this.a_3 = (Class<? super T>) a_2.b(this.b);
        this.c = this.b.hashCode();
    }

    private a(Type type) {
        // Null is rejected before a_2 sees the type.
        this.b = a_2.a(Preconditions.checkNotNull(type));
        this.a_3 = (Class<? super T>) a_2.b(this.b);
        this.c = this.b.hashCode();
    }

    public static a<?> a(Type type) {
        return new a(type);
    }

    public static <T> a<T> a(Class<T> type) {
        return new a(type);
    }

    public final Class<? super T> a() {
        return this.a_3;
    }

    public final Type b() {
        return this.b;
    }

    /**
     * Computed once in the constructors, since the stored type is never reassigned.
     */
    public final int hashCode() {
        return this.c;
    }

    public final boolean equals(Object obj) {
        return (obj instanceof a) && a_2.a(this.b, ((a) obj).b);
    }

    public final String toString() {
        return a_2.c(this.b);
    }
}
