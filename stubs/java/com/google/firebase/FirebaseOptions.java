// Stand-in for com.google.firebase.FirebaseOptions: the ids of a push project (app id, api key, sender id,
// project id), made by its Builder.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String gcmSenderId;
    private final String projectId;

    private FirebaseOptions(String applicationId, String apiKey, String gcmSenderId, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.gcmSenderId = gcmSenderId;
        this.projectId = projectId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;
        private String projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * Builds with any values; the library refuses an empty application id here.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, apiKey, gcmSenderId, projectId);
        }
    }
}
