// Stand-in for the datatransport value class (not served under this name) behind m and its
// builder: it holds what the builder was given.
package com.google.android.datatransport.cct.b;

import java.util.List;

final class g_2 extends m {
    private final long requestTimeMs;
    private final long requestUptimeMs;
    private final k_2 clientInfo;
    private final Integer logSource;
    private final String logSourceName;
    private final List<l> logEvents;
    private final p qosTier;

    private g_2(b_2 builder) {
        requestTimeMs = builder.requestTimeMs;
        requestUptimeMs = builder.requestUptimeMs;
        clientInfo = builder.clientInfo;
        logSource = builder.logSource;
        logSourceName = builder.logSourceName;
        logEvents = builder.logEvents;
        qosTier = builder.qosTier;
    }

    @Override
    public k_2 a() {
        return clientInfo;
    }

    @Override
    public List<l> b() {
        return logEvents;
    }

    @Override
    public Integer c() {
        return logSource;
    }

    @Override
    public String d() {
        return logSourceName;
    }

    @Override
    public p e() {
        return qosTier;
    }

    @Override
    public long f() {
        return requestTimeMs;
    }

    @Override
    public long g() {
        return requestUptimeMs;
    }

    static final class b_2 extends m.a {
        private long requestTimeMs;
        private long requestUptimeMs;
        private k_2 clientInfo;
        private Integer logSource;
        private String logSourceName;
        private List<l> logEvents;
        private p qosTier;

        @Override
        public m.a a(long value) {
            requestTimeMs = value;
            return this;
        }

        @Override
        public m.a a(k_2 value) {
            clientInfo = value;
            return this;
        }

        @Override
        public m.a a(p value) {
            qosTier = value;
            return this;
        }

        @Override
        m.a a(Integer value) {
            logSource = value;
            return this;
        }

        @Override
        m.a a(String text) {
            logSourceName = text;
            return this;
        }

        @Override
        public m.a a(List<l> entries) {
            logEvents = entries;
            return this;
        }

        @Override
        public m a() {
            return new g_2(this);
        }

        @Override
        public m.a b(long value) {
            requestUptimeMs = value;
            return this;
        }
    }
}
