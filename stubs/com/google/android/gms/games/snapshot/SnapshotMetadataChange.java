// Stand-in for Play Games saved games (com.google.android.gms:play-services-games, not served here):
// SnapshotMetadataChange and its Builder.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    /**
     * The description is kept but never read, so no snapshot gets it.
     */
    private final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    public static class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
