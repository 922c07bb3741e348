/*
 * Stand-in for the support library's MediaRouteSelector (obfuscated as android.support.a.a.f),
 * which can't be had here.
 */
package android.support.a.a;

import java.util.ArrayList;
import java.util.List;

public class f {

    final List<String> categories;

    f(List<String> categories) {
        this.categories = categories;
    }

    public static class a {
        private final List<String> categories = new ArrayList<>();

        public a a(String category) {
            categories.add(category);
            return this;
        }

        public f a() {
            return new f(categories);
        }
    }
}
