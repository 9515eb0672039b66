/*
 * An immutable log request value that is built through its abstract Builder, and builder() returns
 * the generated implementation's builder. The two public setSource overloads lead to the
 * package-private setters, so callers can give the log source as a number or as a name. The int is
 * boxed to match the Integer that getLogSource returns.
 */
package com.google.android.datatransport.cct.internal;

import java.util.List;

/**
 * Abstract value with a builder; builder() gives a new builder.
 */
public abstract class LogRequest {
    public static Builder builder() {
        return new AutoValue_LogRequest.Builder();
    }

    public abstract ClientInfo getClientInfo();

    public abstract List<LogEvent> getLogEvents();

    public abstract Integer getLogSource();

    public abstract String getLogSourceName();

    public abstract QosTier getQosTier();

    public abstract long getRequestTimeMs();

    public abstract long getRequestUptimeMs();

    public abstract static class Builder {
        /**
         * Public overloads box or forward to the package-private setters below.
         */
        public Builder setSource(int i) {
            // Boxing is needed because the underlying property is an Integer rather than an int.
            setLogSource(Integer.valueOf(i));
            return this;
        }

        public Builder setSource(String s) {
            setLogSourceName(s);
            return this;
        }

        public abstract Builder setRequestTimeMs(long value);

        public abstract Builder setClientInfo(ClientInfo value);

        public abstract Builder setQosTier(QosTier value);

        abstract Builder setLogSource(Integer value);

        abstract Builder setLogSourceName(String text);

        public abstract Builder setLogEvents(List<LogEvent> entries);

        public abstract LogRequest build();

        public abstract Builder setRequestUptimeMs(long value);
    }
}
