/*
 * Stand-in for the support library's MediaRouteSelector, which can't be had here.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteSelector {

    final List<String> categories;

    MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    public static class Builder {
        private final List<String> categories = new ArrayList<>();

        /**
         * A null or repeated category is added as is; the support library rejects null and skips
         * repeats.
         */
        public Builder addControlCategory(String category) {
            categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }
}
