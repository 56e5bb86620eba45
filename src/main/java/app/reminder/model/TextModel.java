package app.reminder.model;

import android.text.TextUtils;

/**
 * Immutable pair of text and color. Text may be null, but color is never empty because the only
 * constructor is private and reached through build().
 */
public class TextModel {

    public static TextModelBuilder builder() {
        return new TextModelBuilder();
    }

    /**
     * The color.
     *
     * @return The color.
     */
    public String getColor() {
        return color;
    }

    /**
     * The text.
     *
     * @return The text.
     */
    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TextModel)) {
            return false;
        }

        final TextModel value = (TextModel) o;
        // Cheap early exit: hashCode uses the same two fields compared below, so equal models
        // always have equal hashes.
        if (this.hashCode() != value.hashCode()) {
            return false;
        } else if ((this.text == null && value.text != null)
                || (this.text != null && !this.text.equals(value.text))) {
            return false;
        } else if (this.color.equals(value.color)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Null text adds nothing to the hash, and equals still tells null text apart from any set
        // text.
        return text != null ?
                text.hashCode() + color.hashCode() :
                color.hashCode();
    }

    private final String text;

    private final String color;

    /**
     * Constructs the Text model.
     *
     * @param text  The text.
     * @param color The color.
     */
    private TextModel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public static class TextModelBuilder {

        private String text;
        private String color;

        /**
         * Builds the text model.
         *
         * @return The model.
         */
        public TextModel build() {
            // TextUtils.isEmpty is true for both null and an empty string, so either one throws
            // here.
            if (TextUtils.isEmpty(color)) {
                throw new IllegalArgumentException("Text model must have a color");
            }
            return new TextModel(text, color);
        }

        /**
         * Sets the color.
         *
         * @param color The color.
         */
        public TextModelBuilder setColor(String color) {
            this.color = color;
            return this;
        }

        /**
         * Sets the text.
         *
         * @param text The text.
         */
        public TextModelBuilder setText(String text) {
            this.text = text;
            return this;
        }
    }

}
