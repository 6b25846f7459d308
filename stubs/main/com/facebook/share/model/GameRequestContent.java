// Stand-in for the Facebook SDK (see com.facebook.GraphRequest).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    private final Builder builder;

    private GameRequestContent(Builder builder) {
        this.builder = builder;
    }

    public String getMessage() {
        return builder.message;
    }

    public String getData() {
        return builder.data;
    }

    public List<String> getRecipients() {
        return builder.recipients;
    }

    public static final class Builder {
        private String message;
        private String title;
        private String data;
        private List<String> recipients = new ArrayList<String>();

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
