// Stand-in for the polypicker library's Config: only what PostSendActivity calls.
package nl.changer.polypicker;

/**
 * Picker settings, made with Config.Builder and handed over by ImagePickerActivity.setConfig.
 * The colours are kept as given; the stand-in picker has no tabs or camera button to paint.
 */
public class Config {

    private final int tabBackgroundColor;
    private final int tabSelectionIndicatorColor;
    private final int cameraButtonColor;
    private final int selectionLimit;

    private Config(Builder builder) {
        tabBackgroundColor = builder.tabBackgroundColor;
        tabSelectionIndicatorColor = builder.tabSelectionIndicatorColor;
        cameraButtonColor = builder.cameraButtonColor;
        selectionLimit = builder.selectionLimit;
    }

    public int getSelectionLimit() {
        return selectionLimit;
    }

    public static class Builder {
        private int tabBackgroundColor;
        private int tabSelectionIndicatorColor;
        private int cameraButtonColor;
        private int selectionLimit = Integer.MAX_VALUE;

        public Builder setTabBackgroundColor(int colorRes) {
            tabBackgroundColor = colorRes;
            return this;
        }

        public Builder setTabSelectionIndicatorColor(int colorRes) {
            tabSelectionIndicatorColor = colorRes;
            return this;
        }

        public Builder setCameraButtonColor(int colorRes) {
            cameraButtonColor = colorRes;
            return this;
        }

        public Builder setSelectionLimit(int limit) {
            selectionLimit = limit;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
