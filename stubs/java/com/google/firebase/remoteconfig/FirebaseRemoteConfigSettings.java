// Stands in for Firebase Remote Config settings (see FirebaseRemoteConfig); the fetch interval is
// kept but nothing fetches.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long m_minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        m_minimumFetchIntervalInSeconds = builder.m_minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long m_minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            // Negative values are kept here; Firebase throws IllegalArgumentException for them.
            m_minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
