package com.google.android.datatransport.cct.b;

import java.util.List;

/**
 * Abstract value with a builder; h() gives a new builder.
 */
public abstract class m {
    public static a h() {
        return new g_2.b_2();
    }

    public abstract k_2 a();

    public abstract List<l> b();

    public abstract Integer c();

    public abstract String d();

    public abstract p e();

    public abstract long f();

    public abstract long g();

    public abstract static class a {
        /**
         * Public overloads box or forward to the package-private setters below.
         */
        public a a(int i) {
            a(Integer.valueOf(i));
            return this;
        }

        public a b(String s) {
            a(s);
            return this;
        }

        public abstract a a(long value);

        public abstract a a(k_2 value);

        public abstract a a(p value);

        abstract a a(Integer value);

        abstract a a(String text);

        public abstract a a(List<l> entries);

        public abstract m a();

        public abstract a b(long value);
    }
}
