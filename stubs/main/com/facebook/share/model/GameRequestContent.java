// Stand-in for the Facebook SDK (see com.facebook.GraphRequest): a game request keeps its recipients; the message,
// title and data it is given are not kept, as nothing here reads them.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    private final Builder builder;

    private GameRequestContent(Builder builder) {
        this.builder = builder;
    }

    public List<String> getRecipients() {
        return builder.recipients;
    }

    public static final class Builder {
        private List<String> recipients = new ArrayList<String>();

        public Builder setMessage(String message) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setData(String data) {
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
