package subtitles;

/**
 * An immutable cue: its text, its position and the position's type. A position of
 * -Float.MAX_VALUE means the cue has none.
 */
public final class Cue {
    public final CharSequence text;
    public final float position;
    public final int positionType;

    private Cue(CharSequence text, float position, int positionType) {
        this.text = text;
        this.position = position;
        this.positionType = positionType;
    }

    /** Returns a builder that holds this cue's values. */
    public Builder toBuilder() {
        return new Builder().setText(text).setPosition(position, positionType);
    }

    public static final class Builder {
        private CharSequence text;
        private float position = -Float.MAX_VALUE;
        private int positionType = Integer.MIN_VALUE;

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setPosition(float position, int positionType) {
            this.position = position;
            this.positionType = positionType;
            return this;
        }

        public Cue build() {
            return new Cue(text, position, positionType);
        }
    }
}
