/*
 * Contract for a host that places a banner view on screen at a requested size and reports back
 * through an AdShowListener. BannerSize is an optional pair of dp dimensions built through
 * BannerSizeBuilder, with None and a 320 by 50 default, that converts to pixels with the screen
 * density.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

public interface AdViewContainer {
    @UiThread
    void showAd(
            View ad,
            @NonNull final BannerSize bannerSize,
            @Nullable AdShowListener callback
    );

    /**
     * Width and height stay null unless set; None has both null and is invalid.
     */
    class BannerSize {
        public static final int BANNER_WIDTH = 320;
        public static final int BANNER_HEIGHT = 50;
        public static final BannerSize None = new BannerSizeBuilder().build();
        /**
         * 320 by 50 dp; at density 2 it becomes 640 by 100 px.
         */
        public static final BannerSize BannerDefault = new BannerSizeBuilder().withSize(BANNER_WIDTH, BANNER_HEIGHT).build();

        /**
         * Boxed so an unset dimension can be null; package-private, so classes in this package
         * read them directly.
         */
        final Integer width;
        final Integer height;

        @Nullable
        public Integer getHeight() {
            return height;
        }

        @Nullable
        public Integer getWidth() {
            return width;
        }

        /**
         * Converts dp to px with truncation, e.g. 50 × 2.625 = 131.25 gives 131. Call only when
         * isValid, since unboxing a null dimension throws.
         */
        public int getRealWidth(@NonNull Activity activity) {
            return (int) (DisplayUtils.getDensity(activity) * width);
        }

        /**
         * Same conversion as getRealWidth, so it also throws when height is null.
         */
        public int getRealHeight(@NonNull Activity activity) {
            return (int) (DisplayUtils.getDensity(activity) * height);
        }

        /**
         * Copies the builder's current values, so a later withSize on the same builder does not
         * change sizes already built.
         */
        private BannerSize(BannerSizeBuilder bannerSizeBuilder) {
            width = bannerSizeBuilder.width;
            height = bannerSizeBuilder.height;
        }

        /**
         * Valid only if both dimensions are set and above zero.
         */
        boolean isValid() {
            // Null checks come first so the comparisons never unbox null, e.g. width 320 with a
            // null height gives false instead of throwing.
            return width != null && height != null && width > 0 && height > 0;
        }

        public static final class BannerSizeBuilder {
            private Integer width;
            private Integer height;

            /**
             * A builder with no size yields the same kind of value as None.
             */
            public BannerSizeBuilder withSize(int width, int height) {
                // Not checked here: zero or negative sizes are accepted and only isValid rejects
                // them.
                this.width = width;
                this.height = height;
                return this;
            }

            public BannerSize build() {
                return new BannerSize(this);
            }
        }
    }

    /**
     * destroy is called when the next showAd replaces this listener.
     */
    @UiThread
    interface AdShowListener {
        void onShown(View view);

        void destroy();
    }
}
